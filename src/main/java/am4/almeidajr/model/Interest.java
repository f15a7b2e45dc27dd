/*
 * Plain serializable bean for one interest: a numeric id, a name, the id and name of its group,
 * and a channel. It only stores and returns values, with no validation or defaults beyond Java's
 * own.
 */
package am4.almeidajr.model;

import java.io.Serializable;

public class Interest implements Serializable {
    /**
     * The interest id is an int and reads 0 until set, while the group id is held as a String.
     */
    private int interest_id;
    private String name;
    private String interest_group_id;
    private String interest_group_name;
    private String channel;


    public int getInterest_id() {
        return interest_id;
    }

    public void setInterest_id(int interest_id) {
        this.interest_id = interest_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInterest_group_id() {
        return interest_group_id;
    }

    public void setInterest_group_id(String interest_group_id) {
        this.interest_group_id = interest_group_id;
    }

    public String getInterest_group_name() {
        return interest_group_name;
    }

    public void setInterest_group_name(String interest_group_name) {
        this.interest_group_name = interest_group_name;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }


}
