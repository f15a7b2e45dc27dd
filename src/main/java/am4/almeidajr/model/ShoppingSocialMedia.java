/*
 * Holds up to five social media links for a shopping venue. Setters store raw strings. The has*
 * methods share one check that tells callers whether a link is worth showing, and toString prints
 * every field for logging.
 */
package am4.almeidajr.model;

public class ShoppingSocialMedia {
    private String facebook;
    private String twitter;
    private String instagram;
    private String foursquare;
    private String youtube;

    /**
     * Kept public with no arguments so the object can be created empty and filled through the
     * setters.
     */
    public ShoppingSocialMedia() {

    }

    public boolean hasFacebook() {
        return has(this.facebook);
    }

    public boolean hasYoutube() {
        return has(this.youtube);
    }

    public boolean hasTwitter() {
        return has(this.twitter);
    }

    public boolean hasInstagram() {
        return has(this.instagram);
    }

    public boolean hasFoursquare() {
        return has(this.foursquare);
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public void setFoursquare(String foursquare) {
        this.foursquare = foursquare;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getFoursquare() {
        return foursquare;
    }

    public String getYoutube() {
        return youtube;
    }

    /**
     * A null or an empty string counts as missing. Any other text counts as present, even
     * whitespace such as " ".
     */
    private boolean has(String param) {
        if (param== null) {return false;}
        return !param.isEmpty();
    }

    /**
     * Fields never set print as null inside the quotes, so a blank link and an unset one can be
     * told apart.
     */
    @Override
    public String toString() {
        return "ShoppingSocialMedia{" +
                "facebook='" + facebook + '\'' +
                ", twitter='" + twitter + '\'' +
                ", instagram='" + instagram + '\'' +
                ", foursquare='" + foursquare + '\'' +
                ", youtube='" + youtube + '\'' +
                '}';
    }
}
