package am4.almeidajr.model;

/**
 * A subject of the contact form, filled by Gson from "subjects". It is listed in the same kind of
 * text list as plain strings, so toString gives the name.
 */
public class ContactSubject {
    private int id;
    private String name;

    public ContactSubject() {

    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
