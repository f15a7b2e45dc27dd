/*
 * Covers the news list that HomeActivity's drawer opens and the InternalActivityNews screen: sort
 * order, pinning from a row, from the featured list and from the detail screen as the server then
 * stores it, share and calendar intents, opening by id, and empty lists after an expired token.
 * openNews signs up a user, waits for NewsFragment and its five items, and sets user and home for
 * the other helpers. pinnedOnServer reads the pin state back through the date-ordered news listing
 * with that user's token, so it needs user to be assigned first.
 */
package am4.almeidajr;

import static am4.almeidajr.StoresTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fragment.NewsFragment;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Progress;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drawer position 7: the news, the sort dialog, a row's pin on the server and the news screen; the
 * news screen opened by id, falling back to the event path once.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends SignedUpTestBase {

    /**
     * Assigned by openNews or by a test's own signUp; pinnedOnServer reads its auth token.
     */
    private User user;
    /**
     * Set only by openNews; later taps and started calls in a test use it.
     */
    private HomeActivity home;

    /**
     * The seeded server has five news items for mall 1; the tests index rows 0 to 4 based on that
     * count.
     */
    private ListView openNews() throws Exception {
        user = signUp("ana.news@example.com", 1);
        home = startApp();
        home.onNavigationDrawerItemSelected(7);
        assertTrue(settle(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsFragment));
        ListView list = home.findViewById(R.id.list_news);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5));
        return list;
    }

    /**
     * The news adapter holds Offer items, the same model the sales screens use.
     */
    private static String name(ListView list, int position) {
        return ((Offer) list.getAdapter().getItem(position)).getName();
    }

    /** Whether the server holds the news item pinned for the user, read back through the list. */
    private boolean pinnedOnServer(int id) throws Exception {
        // The loop returns the is_pinned value of the item with this id, where 1 means pinned.
        for (JsonElement n : request("GET", "/api/shopping/1/news/orderby/date/order/desc", null, user.getAuth_token())
                .getAsJsonArray()) {
            if (n.getAsJsonObject().get("id").getAsInt() == id) {
                return n.getAsJsonObject().get("is_pinned").getAsInt() == 1;
            }
        }
        // An id missing from the listing fails the test rather than reading as unpinned.
        throw new AssertionError("news " + id + " not listed");
    }

    @Test
    public void sortsByNameAndOpensNewsWithRelatedShareAndCalendar() throws Exception {
        ListView list = openNews();
        // In the default order "Tarde de autógrafos" comes first. After choosing sort entry 1 it
        // moves to position 4, the last of five, and the cantina item leads.
        assertEquals("Tarde de autógrafos", name(list, 0));
        home.findViewById(R.id.edt_filter).performClick();
        // The sort choices are the list_item ListView of the dialog that edt_filter opens; entry 1
        // is the by-name order.
        ListView order = ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        shadowOf(order).performItemClick(1);
        assertTrue(settle(() -> list.getAdapter().getCount() == 5 && name(list, 0).equals("Cardápio novo na Cantina Nonna")));
        assertEquals("Tarde de autógrafos", name(list, 4));

        // The item at position 1 is clicked both through the list and through the row view's own
        // listener; started returns the detail intent that was launched.
        shadowOf(list).performItemClick(1);
        list.getChildAt(1).performClick();
        Intent open = started(home, InternalActivityNews.class);
        InternalActivityNews news = Robolectric.buildActivity(InternalActivityNews.class, open).setup().get();
        assertEquals("Feira de artesanato", ((TextView) news.findViewById(R.id.txt_internal_news_name)).getText().toString());
        ListView related = news.findViewById(R.id.list_related_news);
        // The related list is loaded separately from the main item, so the test waits until it
        // shows four entries.
        assertTrue(settle(() -> related.getAdapter() != null && related.getAdapter().getCount() == 4));
        news.findViewById(R.id.ic_favorite).performClick();
        // The pin request is asynchronous, so the server is polled. A failed request is rethrown
        // as an AssertionError so it fails the test instead of reading as not yet pinned.
        assertTrue(settle(() -> {
            try {
                return pinnedOnServer(1004);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));

        news.findViewById(R.id.btn_shared).performClick();
        // The share button starts a chooser; the share intent itself travels in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(news).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Feira de artesanato\n"));
        news.findViewById(R.id.btn_save_calendar).performClick();
        Intent calendar = shadowOf(news).getNextStartedActivity();
        // The calendar button starts an ACTION_INSERT intent titled with the news name.
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Feira de artesanato", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void pinOfARowPinsAndUnpinsItsOwnItemOnServer() throws Exception {
        ListView list = openNews();
        int first = ((Offer) list.getAdapter().getItem(0)).getid();
        // Opening row 0, then row 1, then row 0 again checks that each click hands over its own
        // row's item and not the one opened last.
        shadowOf(list).performItemClick(0);
        assertEquals(first, ((Offer) started(home, InternalActivityNews.class).getSerializableExtra("extras")).getid());
        shadowOf(list).performItemClick(1);
        // Consumes the row 1 intent so that the next started call reads the intent from the row 0
        // click.
        started(home, InternalActivityNews.class);
        list.getChildAt(0).performClick();
        assertEquals(first, ((Offer) started(home, InternalActivityNews.class).getSerializableExtra("extras")).getid());
        // The pin on row 0 flips only item 0, on the screen and on the server; item 1 stays
        // unpinned.
        View pin = list.getChildAt(0).findViewById(R.id.pin);
        pin.performClick();
        assertTrue(settle(() -> ((Offer) list.getAdapter().getItem(0)).is_pinned()));
        assertTrue(pinnedOnServer(first));
        assertFalse(((Offer) list.getAdapter().getItem(1)).is_pinned());

        // Sorted again: the pinned item comes back among the pinned news, where its pin unpins it.
        home.findViewById(R.id.edt_filter).performClick();
        // Sort entry 0 splits the pinned news into list_news_featured, so there is one featured
        // item and four in the main list.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_item)).performItemClick(0);
        ListView featured = home.findViewById(R.id.list_news_featured);
        assertTrue(settle(() -> featured.getAdapter() != null && featured.getAdapter().getCount() == 1
                && list.getAdapter().getCount() == 4));
        assertEquals(first, ((Offer) featured.getAdapter().getItem(0)).getid());
        shadowOf(featured).performItemClick(0);
        // The featured row's pin now unpins the same item, both in the adapter and on the server.
        featured.getChildAt(0).findViewById(R.id.pin).performClick();
        assertTrue(settle(() -> !((Offer) featured.getAdapter().getItem(0)).is_pinned()));
        assertFalse(pinnedOnServer(first));
    }

    @Test
    public void unpinConfirmedOkShowsTheNewsUnpinned() throws Exception {
        user = signUp("ana.desfixa.news@example.com", 1);
        JsonObject news = new JsonObject();
        // The item is pinned through the API before the screen opens, so the screen loads with the
        // ic_pin_on drawable.
        news.addProperty("news_id", "1004");
        request("PUT", "/api/customer/pin/news", news, user.getAuth_token());
        // Opened with only an "id" extra, so the screen fetches the item itself instead of
        // receiving it.
        InternalActivityNews screen = Robolectric.buildActivity(InternalActivityNews.class,
                new Intent().putExtra("id", 1004)).setup().get();
        ImageView pin = screen.findViewById(R.id.ic_favorite);
        assertTrue(settle(() -> shadowOf(pin.getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_on));
        // a server that answers the unpin (DELETE) of the pinned item with status "ok"
        screen.processFinish(new JSONObject("{\"status\":\"ok\"}"), "favorite");
        // A reply of status "ok" for the "favorite" call turns the pin drawable to ic_pin_off.
        assertEquals(R.drawable.ic_pin_off, shadowOf(pin.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openedByIdFallsBackToEventOnceThenStops() throws Exception {
        signUp("ana.event@example.com", 1);
        // Id 1004 loads and shows "Feira de artesanato" once the fetch settles.
        InternalActivityNews event = Robolectric.buildActivity(InternalActivityNews.class,
                new Intent().putExtra("id", 1004)).setup().get();
        TextView name = event.findViewById(R.id.txt_internal_news_name);
        assertTrue(settle(() -> "Feira de artesanato".equals(name.getText().toString())));

        // An unknown id, 9999, ends with the erro_ws_not_found alert. No Progress dialog may still
        // be showing afterwards, so the loading ends after a single fallback.
        InternalActivityNews missing = Robolectric.buildActivity(InternalActivityNews.class,
                new Intent().putExtra("id", 9999)).setup().get();
        assertTrue(settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(missing.getString(R.string.erro_ws_not_found))));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof Progress && d.isShowing()));
    }

    /** A session the server no longer knows, outside HomeActivity: the 403 shows no news. */
    @Test
    public void expiredTokenOutsideHomeListsNothing() throws Exception {
        user = signUp("ana.news.403@example.com", 1);
        // The token is replaced with one the server does not know. hosted, from StoresTest, puts
        // the fragment in a plain FragmentActivity, and both lists keep a null adapter.
        Constants.TOKEN_USER = "expirado";
        FragmentActivity host = hosted(new NewsFragment(), user.getShopping()).get();
        assertTrue(settle(StoresTest::loaded));
        assertNull(((ListView) host.findViewById(R.id.list_news)).getAdapter());
        assertNull(((ListView) host.findViewById(R.id.list_news_featured)).getAdapter());
    }
}
