package am4.almeidajr.model;

import java.io.Serializable;

/**
 * A blog post, filled by Gson from "posts" and passed to its screen as "extras".
 */
public class PostBlog implements Serializable {
    private String title;
    private String summary;
    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String published_date;
    private String content;
    private String image;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getPublished_date() {
        return published_date;
    }

    public String getContent() {
        return content;
    }

    public String getImage() {
        return image;
    }
}
