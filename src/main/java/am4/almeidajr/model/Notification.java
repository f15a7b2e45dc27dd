package am4.almeidajr.model;

/**
 * One entry of the customer's notification inbox, filled by Gson. already_read is 0 or 1, as the
 * screen also sets it.
 */
public class Notification {
    private int id;
    /**
     * "Sale" for an offer; anything else is news or an event.
     */
    private String type;
    /**
     * Id of the offer or news the notification is about.
     */
    private int entity_id;
    private int shopping_id;
    private int already_read;
    private String title;
    /**
     * HTML text.
     */
    private String message;
    /**
     * "yyyy-MM-dd HH:mm".
     */
    private String sent_date;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getEntity_id() {
        return entity_id;
    }

    public int getShopping_id() {
        return shopping_id;
    }

    public boolean isAlready_read() {
        return already_read == 1;
    }

    public void setAlready_read(int already_read) {
        this.already_read = already_read;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSent_date() {
        return sent_date;
    }
}
