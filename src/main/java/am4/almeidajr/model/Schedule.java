package am4.almeidajr.model;

/**
 * One day of a movie's programme, filled by Gson as part of the movie.
 */
public class Schedule {
    /**
     * "dd-MM-yyyy".
     */
    private String date;
    private String hours;
    /**
     * Full week-day name, e.g. "Segunda".
     */
    private String week_day;

    public String getDate() {
        return date;
    }

    public String getHours() {
        return hours;
    }

    public String getWeek_day() {
        return week_day;
    }
}
