package am4.almeidajr.model;

/**
 * A highlighted item of the home screen: news, event, store or offer, told apart by type.
 */
public class Featured {
    private int id;
    private String name;
    private String image;
    private String type;
    private boolean pinned;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Flips the pin state after the server accepted the change.
     */
    public void togglePin() {
        this.pinned = !this.pinned;
    }
}
