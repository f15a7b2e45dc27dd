package am4.almeidajr.model;

import java.io.Serializable;

/**
 * A service of the shopping, filled by Gson from "services" and passed to its screen as "extras".
 */
public class Service implements Serializable {
    private String name;
    private String description;
    private String logo;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }
}
