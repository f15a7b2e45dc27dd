package am4.almeidajr.model;

import java.util.List;

/**
 * A movie on show. The cinema list builds it by hand (id, name, next session, room, type, 3D flag,
 * banner); the movie screen fills it with Gson from movie/{id}, schedule included.
 */
public class Movie {
    private int id;
    private String name;
    private String description;
    private String room;
    private String trailer;
    /**
     * Null when the reply does not say.
     */
    private Boolean is_3d;
    /**
     * "Dublado", "Nacional" or anything else for subtitled.
     */
    private String type;
    private String rating;
    private String genre;
    private String director;
    private String cast;
    /**
     * Minutes.
     */
    private String duration;
    /**
     * Address of the ticket page.
     */
    private String movieUrl;
    private List<Schedule> schedule;
    /**
     * Next session, as the cinema list gives it.
     */
    private String proxSchedule;
    private String banner;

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

    public String getDescription() {
        return description;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getTrailer() {
        return trailer;
    }

    public Boolean is_3d() {
        return is_3d;
    }

    /**
     * Takes the flag as text, e.g. "true".
     */
    public void setIs_3d(String is_3d) {
        this.is_3d = Boolean.valueOf(is_3d);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRating() {
        return rating;
    }

    public String getGenre() {
        return genre;
    }

    public String getDirector() {
        return director;
    }

    public String getCast() {
        return cast;
    }

    public String getDuration() {
        return duration;
    }

    public String getMovieUrl() {
        return movieUrl;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public String getProxSchedule() {
        return proxSchedule;
    }

    public void setProxSchedule(String proxSchedule) {
        this.proxSchedule = proxSchedule;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }
}
