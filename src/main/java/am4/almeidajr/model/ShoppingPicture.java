package am4.almeidajr.model;

/**
 * A picture of the about screen's slider, filled by Gson from "pictures".
 */
public class ShoppingPicture {
    private String name;
    /**
     * Image address.
     */
    private String file;

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }
}
