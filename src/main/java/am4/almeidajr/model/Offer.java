package am4.almeidajr.model;

import java.io.Serializable;
import java.util.List;

/**
 * A sale, a news item or an event, filled by Gson, and passed to its screen as "extras". type is
 * "Sale" for sales, "1" for news; is_pinned is 0 or 1. Dates are text such as
 * "2015-08-17 21:29:40".
 */
public class Offer implements Serializable {
    private int id;
    private String name;
    private String description;
    private String logo;
    private String type;
    private String created_at;
    private String date_from;
    private String date_to;
    private int is_pinned;
    private boolean featured;
    /**
     * May be null.
     */
    private List<Segments> segments;

    public int getid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDate_from() {
        return date_from;
    }

    public String getDate_to() {
        return date_to;
    }

    public boolean is_pinned() {
        return is_pinned == 1;
    }

    public void setIs_pinned(int is_pinned) {
        this.is_pinned = is_pinned;
    }

    public boolean getFeatured() {
        return featured;
    }

    public List<Segments> getSegments() {
        return segments;
    }
}
