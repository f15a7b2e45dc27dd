package am4.almeidajr.util;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Stores;
import am4.danh32.fontify.CheckBox;

import android.graphics.Color;

import com.mikepenz.actionitembadge.library.utils.BadgeStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the screens for the life of the process, and the few fixed values they use.
 */
public class Constants {

    /** The mall chosen by the user; set when the mall is chosen and when HomeActivity starts. */
    public static Shopping SHOPPING;

    /** Token of the signed-in user; null means a guest. */
    public static String TOKEN_USER;

    /** Sent instead of TOKEN_USER when nobody is signed in. */
    public static final String TOKEN_GUEST = "guest";

    /** Unread notifications, drawn as the badge of the notification button. */
    public static int COUNT_NOTIFICATION = 0;

    /** Pink ("rosa") badge of the notification button. */
    public static final BadgeStyle ROSA = new BadgeStyle(BadgeStyle.Style.DEFAULT,
            com.mikepenz.actionitembadge.library.R.layout.menu_action_item_badge,
            Color.parseColor("#E91E63"), Color.parseColor("#C2185B"), Color.WHITE);

    /** Interest check boxes ticked on the interests screen (their ids are the interest ids). */
    public static final List<CheckBox> INTERESTS = new ArrayList<>();

    /** Push channels of the ticked interests. */
    public static final List<String> INTERESTS_CHANNEL = new ArrayList<>();

    /** Set when the user changes mall from the home screen; the interests screen then says so. */
    public static boolean CHANGE_SHOPPING = false;

    /** Brands ticked in the brand grid. */
    public static final List<Stores> BRANDS = new ArrayList<>();

    /** Segment id the promotion list is filtered by; "" means all segments. */
    public static String FILTER_SEGMENT = "";

    /** True while the promotions tab is shown, false on the user's coupons. */
    public static boolean IS_TICKET = true;

    /** Id of the terms of use the user has to accept (checkContract / saveContract). */
    public static final int LICENSE_TERM_ID = 1;

    /** Set when the user rejects the terms of use. */
    public static boolean REJECT_TERM = false;

    /** Set by the first location fix of the mall list. */
    public static boolean LOCATION_ACTIVE = false;
}
