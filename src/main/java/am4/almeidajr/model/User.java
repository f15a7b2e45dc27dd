package am4.almeidajr.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The signed-in customer. Gson fills it from the customer replies by field name, ORMLite keeps it in
 * the "user" table of silent.db, and it travels between screens as the "extras" Serializable.
 * The shopping column holds only the Shopping id; the Shopping row itself is saved by DataManager
 * and read back into this field when the user is loaded.
 */
@DatabaseTable
public class User implements Serializable {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String email;
    /**
     * "m", "f" or anything else for not informed.
     */
    @DatabaseField
    private String gender;
    /**
     * As the server sends it, e.g. "1990-05-20T00:00:00+0000".
     */
    @DatabaseField
    private String birthday;
    /**
     * CPF, possibly formatted with "." and "-".
     */
    @DatabaseField
    private String document;
    @DatabaseField
    private String auth_token;
    /**
     * Set only for a user who signed in through a social network.
     */
    @DatabaseField
    private String social_id;
    @DatabaseField
    private String url_image;
    @DatabaseField
    private boolean newsletter;
    @DatabaseField
    private boolean ignore_shopping_news;
    @DatabaseField
    private boolean ignore_shopping_push;
    /**
     * Unread notifications counted on the notification screen; not sent by the server.
     */
    @DatabaseField
    private int notificationCount;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Shopping shopping;

    public User() {

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public String getSocial_id() {
        return social_id;
    }

    public String getUrl_image() {
        return url_image;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isIgnore_shopping_news() {
        return ignore_shopping_news;
    }

    public void setIgnore_shopping_news(boolean ignore_shopping_news) {
        this.ignore_shopping_news = ignore_shopping_news;
    }

    public boolean isIgnore_shopping_push() {
        return ignore_shopping_push;
    }

    public void setIgnore_shopping_push(boolean ignore_shopping_push) {
        this.ignore_shopping_push = ignore_shopping_push;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public Shopping getShopping() {
        return shopping;
    }

    public void setShopping(Shopping shopping) {
        this.shopping = shopping;
    }

}
