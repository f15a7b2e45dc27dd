/*
 * Checks the inbox that the home menu's btn_notify opens: a new user's three unread notices,
 * opening a sale and a news item from rows, deleting a row through its swipe menu and the server
 * state that results, and the unread count the home badge shows after the inbox is destroyed. A
 * second test feeds NotifyAdapter directly to check that a row view reused for an unread notice
 * takes the unread look. hasText searches a view tree for exact text, and read returns a notice's
 * already_read value from the server's array, or -1 when the id is absent.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.NotifyAdapter;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.model.Notification;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The inbox from the home menu: read one, discard one, the unread count on the home badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends SignedUpTestBase {

    @Test
    public void readsAndDiscardsAndKeepsUnreadCount() throws Exception {
        User user = signUp("ana.inbox@example.com", 1);
        HomeActivity home = startApp();
        // Earlier launches from startApp are cleared, so started finds the inbox intent from the
        // menu click.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.btn_notify);
        ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class, started(home, NotificationActivity.class)).setup();
        NotificationActivity inbox = controller.get();
        ListView list = inbox.findViewById(R.id.list_notification);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        assertEquals("Você tem 3 novas notificações",
                ((TextView) inbox.findViewById(R.id.count_notification)).getText().toString());

        // newest first: the sale 4001, then the news 4003 and 4002
        shadowOf(list).performItemClick(0);
        // The sale notice opens InternalActivityOffer with the sale id 2001 and the mall id 1 as
        // int extras.
        Intent offer = started(inbox, InternalActivityOffer.class);
        assertEquals(2001, offer.getIntExtra("id", 0));
        assertEquals(1, offer.getIntExtra("id_shopping", 0));
        // Row 2 is the older news notice; it opens InternalActivityNews with id 1002.
        shadowOf(list).performItemClick(2);
        assertEquals(1002, started(inbox, InternalActivityNews.class).getIntExtra("id", 0));

        // the swipe menu's delete on the row of 4001 (read)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // The row leaves the adapter at once; the server is polled below because the delete
        // request is asynchronous.
        assertEquals(2, list.getAdapter().getCount());

        assertTrue(settle(() -> {
            try {
                JsonArray held = request("GET", "/api/customer/notifications", null, user.getAuth_token()).getAsJsonArray();
                // -1 for 4001 means the notice is gone, 1 for 4002 means reading it was recorded,
                // and 0 for 4003 means it is still unread. The array is left with two entries.
                return held.size() == 2 && read(held, 4001) == -1 && read(held, 4002) == 1 && read(held, 4003) == 0;
            } catch (Exception e) {
                return false;
            }
        }));

        // leaving the inbox keeps the unread count, which the home menu shows on its badge
        controller.pause().stop().destroy();
        assertEquals(1, Constants.COUNT_NOTIFICATION);
        // The options menu is rebuilt and the looper idled so that the badge view is recreated
        // with the current count.
        home.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Menu menu = shadowOf(home).getOptionsMenu();
        View badge = menu.findItem(R.id.btn_notify).getActionView();
        // The count sits in a TextView somewhere inside the action view, hence the recursive
        // search.
        assertTrue(hasText(badge, "1"));
    }

    @Test
    public void aRecycledRowOfAReadNotificationShowsAnUnreadOneAsUnread() {
        // Shared tail of the JSON; the two notices differ only in already_read, 1 for the first
        // and 0 for the second.
        String sent = ",\"shopping_id\":1,\"title\":\"Liquida\",\"message\":\"<b>Tudo</b>\",\"sent_date\":\"2024-05-02 10:00\"}";
        NotifyAdapter adapter = new NotifyAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new Gson().fromJson("{\"already_read\":1" + sent, Notification.class),
                new Gson().fromJson("{\"already_read\":0" + sent, Notification.class)));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // A row made for the read notice is rebound to the unread one, then compared with a fresh
        // unread row on text colours and background colour.
        View row = adapter.getView(0, null, list);
        adapter.getView(1, row, list);
        View unread = adapter.getView(1, null, list);
        for (int id : new int[] {R.id.date, R.id.title, R.id.shoppingName, R.id.content}) {
            assertEquals(((TextView) unread.findViewById(id)).getCurrentTextColor(), ((TextView) row.findViewById(id)).getCurrentTextColor());
        }
        assertEquals(((ColorDrawable) unread.findViewById(R.id.layout_content).getBackground()).getColor(),
                ((ColorDrawable) row.findViewById(R.id.layout_content).getBackground()).getColor());
    }

    /**
     * Depth-first search that returns at the first TextView whose text equals the given string
     * exactly; a view that is not a group and does not match gives false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 or 1 as the server stores it, or -1 when no entry has the id, which is how a
     * deleted notice shows up.
     */
    private static int read(JsonArray held, int id) {
        for (JsonElement n : held) {
            if (n.getAsJsonObject().get("id").getAsInt() == id) {
                return n.getAsJsonObject().get("already_read").getAsInt();
            }
        }
        return -1;
    }
}
