package am4.almeidajr.model;

import java.io.Serializable;

/**
 * A category named inside a store, restaurant or offer. Serializable because it travels inside
 * them.
 */
public class Segments implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
