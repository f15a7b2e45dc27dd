/*
 * Holds the mall's street address as six text fields that are only read once filled; toString
 * lists all six.
 */
package am4.almeidajr.model;

/**
 * The shopping's address, filled by Gson from the "address" object of the about reply.
 */
public class ShoppingAddress {
    /**
     * Field names must match the reply's keys exactly, since Gson maps them by name and there are
     * no setters.
     */
    private String address;
    private String address_number;
    /**
     * May be null.
     */
    private String address_additional;
    private String address_district;
    private String city;
    private String zipcode;

    /**
     * Gson creates the object through this constructor before setting the fields by name.
     */
    public ShoppingAddress() {

    }

    public String getAddress() {
        return address;
    }

    public String getAddress_number() {
        return address_number;
    }

    public String getAddress_additional() {
        return address_additional;
    }

    public String getAddress_district() {
        return address_district;
    }

    public String getCity() {
        return city;
    }

    public String getZipcode() {
        return zipcode;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, e.g. address_additional='null' when the reply has no
        // extra line.
        return "ShoppingAddress{" +
                "address='" + address + '\'' +
                ", address_number='" + address_number + '\'' +
                ", address_additional='" + address_additional + '\'' +
                ", address_district='" + address_district + '\'' +
                ", city='" + city + '\'' +
                ", zipcode='" + zipcode + '\'' +
                '}';
    }
}
