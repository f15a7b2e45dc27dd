package am4.almeidajr.model;

import java.io.Serializable;
import java.util.List;

/**
 * A restaurant, filled by Gson from the "restaurants" lists, the "carrousel" and restaurant/{id},
 * and passed to its screen as "extras". is_pinned is 0 or 1; news, events and sales are counts.
 */
public class Gastronomy implements Serializable {
    private int id;
    private String name;
    private String logo;
    private String description;
    private String phone;
    private String site;
    private List<Segments> segments;
    private int is_pinned;
    /**
     * Push channel of the restaurant, added to the installation when it is pinned.
     */
    private String channel;
    private int news;
    private int events;
    private int sales;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getSite() {
        return site;
    }

    public List<Segments> getSegments() {
        return segments;
    }

    /**
     * The segment names joined by ", ", e.g. "Pizzaria, Italiana"; empty when there are none.
     */
    public String segmentsToString() {
        StringBuilder builder = new StringBuilder();
        if (segments != null) {
            for (Segments segment : segments) {
                if (builder.length() > 0) builder.append(", ");
                builder.append(segment.getName());
            }
        }
        return builder.toString();
    }

    public boolean getIs_pinned() {
        return is_pinned == 1;
    }

    public void setIs_pinned(int is_pinned) {
        this.is_pinned = is_pinned;
    }

    public String getChannel() {
        return channel;
    }

    public int getNews() {
        return news;
    }

    public int getEvents() {
        return events;
    }

    public int getSales() {
        return sales;
    }
}
