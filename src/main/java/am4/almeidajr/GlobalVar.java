/*
 * Keeps one User and one Shopping in static fields that any code in the process can read or
 * replace; both stay null until their setter runs.
 */
package am4.almeidajr;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;

public class GlobalVar {
    private static User user;
    private static Shopping shopping;

    public static User getUser() {
        return user;
    }

    public static void setUser(User user) {
        GlobalVar.user = user;
    }

    public static Shopping getShopping() {
        return shopping;
    }

    public static void setShopping(Shopping shopping) {
        GlobalVar.shopping = shopping;
    }
}
