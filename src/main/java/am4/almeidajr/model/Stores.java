package am4.almeidajr.model;

import java.io.Serializable;
import java.util.List;

/**
 * A store, filled by Gson from the store lists and from store/{id}, and passed to its screen as
 * "extras". is_pinned is 0 or 1. news, events and sales are counts; selected is screen state of the
 * brand grid.
 */
public class Stores implements Serializable {
    private int id;
    private String name;
    private String logo;
    private String description;
    private String site;
    private List<Segments> segments;
    private int is_pinned;
    /**
     * Push channel of the store, added to the installation when the store is pinned.
     */
    private String channel;
    private int news;
    private int events;
    private int sales;
    private boolean selected;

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

    public String getSite() {
        return site;
    }

    public List<Segments> getSegments() {
        return segments;
    }

    /**
     * The segment names joined by ", ", e.g. "Moda, Calçados"; empty when there are none.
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

    public boolean is_pinned() {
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
