package am4.almeidajr.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One shopping mall. Gson fills it from the "shoppings" list and from the "content" object of the
 * about reply, ORMLite keeps the user's mall in the "shopping" table of silent.db, and screens pass
 * it on as the "extras" Serializable. selected and distance are screen state only: neither comes
 * from the server nor is stored.
 */
@DatabaseTable
public class Shopping implements Serializable {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String shopping_picture;
    @DatabaseField
    private String logo;
    /**
     * Coordinates as text, parsed with Double.parseDouble where a distance is needed.
     */
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String description;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String email;
    /**
     * The mall's site address.
     */
    @DatabaseField
    private String domain;
    @DatabaseField
    private String appPromoLinkAndroid;
    @DatabaseField
    private String appPromoLinkGooglePlay;

    private boolean selected;
    /**
     * Metres from the device's last known position.
     */
    private float distance;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShopping_picture() {
        return shopping_picture;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getDomain() {
        return domain;
    }

    public void setAppPromoLinkAndroid(String appPromoLinkAndroid) {
        this.appPromoLinkAndroid = appPromoLinkAndroid;
    }

    public void setAppPromoLinkGooglePlay(String appPromoLinkGooglePlay) {
        this.appPromoLinkGooglePlay = appPromoLinkGooglePlay;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "Shopping{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", shopping_picture='" + shopping_picture + '\'' +
                ", logo='" + logo + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", domain='" + domain + '\'' +
                '}';
    }
}
