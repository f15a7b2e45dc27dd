package am4.almeidajr.model;

/**
 * A promotion segment (tab) of a shopping, filled by Gson from "segments". The id is kept as text:
 * screens compare it with request tags and with the "segmentId" extra.
 */
public class Segment {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
