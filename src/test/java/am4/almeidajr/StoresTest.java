/*
 * Drives the store list and store detail screens against the mall API replacement through the
 * signed-up base class: each test signs up a user, opens a screen, polls a condition with settle
 * until it holds, then checks both what the views show and what the server reports through
 * request. The static helpers further down find and tap children by name, pick items in the latest
 * dropdown dialog, and lay rows out so Picasso starts and finishes logo loads. Robolectric's
 * record of shown dialogs and started activities, and the main looper clock the image helpers
 * advance, are the state these steps share, so a check only holds after the step that fills it.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.FeaturedAdapter;
import am4.almeidajr.adapter.OfferAdapter;
import am4.almeidajr.adapter.SearchStoresAdapter;
import am4.almeidajr.fragment.StoresFragment;
import am4.almeidajr.internals.InternalActivityStore;
import am4.almeidajr.model.Featured;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Stores;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Progress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drawer "Lojas": the grouped list, a store opened with its related items, its favourite on the server. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest extends SignedUpTestBase {

    /**
     * Opens drawer item 1, taps the first store and toggles its heart twice; each toggle is
     * checked both on the drawable resource the heart shows and on the is_pinned flag the server
     * returns for store 101.
     */
    @Test
    public void opensStoreAndTogglesFavourite() throws Exception {
        User user = signUp("ana.lojas@example.com", 1);
        HomeActivity home = startApp();
        // The fragment swap is not done on return, so the test waits until both the StoresFragment
        // and its list view are in place.
        home.onNavigationDrawerItemSelected(1);
        assertTrue(settle(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StoresFragment
                && home.findViewById(R.id.list_stores) != null));
        ExpandableListView list = home.findViewById(R.id.list_stores);
        assertTrue(settle(() -> list.getExpandableListAdapter() != null));
        // names walks group by group, so this order is the adapter's own grouping order, not a
        // sort.
        assertEquals(List.of("Atelier Bella", "Bravo Sports"), names(list.getExpandableListAdapter()));

        // The tap goes through the list's item-click path with the child's flat position, as a
        // user's tap would.
        clickChild(list, "Atelier Bella");
        // The intent the tap started carries the tapped store as the serializable "extras"; id 101
        // ties it to the server record read below.
        Intent intent = started(home, InternalActivityStore.class);
        assertEquals(101, ((Stores) intent.getSerializableExtra("extras")).getId());
        // The detail screen is built from that same intent, as the system would start it.
        InternalActivityStore store = Robolectric.buildActivity(InternalActivityStore.class, intent).setup().get();
        TextView description = store.findViewById(R.id.txt_internal_store_description);
        ListView offers = store.findViewById(R.id.list_internal_store_offer);
        ListView others = store.findViewById(R.id.list_internal_store_news);
        // The description and the offers adapter both come from the server's reply, so the counts
        // are read only once both are in.
        assertTrue(settle(() -> description.getText().length() > 0 && offers.getAdapter() != null));
        assertEquals("Moda feminina, vestidos e acessórios.", description.getText().toString());
        assertEquals("2", ((TextView) store.findViewById(R.id.icon_badge)).getText().toString());
        assertEquals(1, offers.getAdapter().getCount());
        assertEquals(1, others.getAdapter().getCount());

        ImageView heart = store.findViewById(R.id.ic_favorite);
        heart.performClick();
        // Robolectric records which resource a drawable came from; ic_heart_on after the first tap
        // means the screen took the pin.
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_on));
        // Reading the store back with the user's token shows the tap reached the server, not only
        // the icon: is_pinned 1 after pinning, 0 after unpinning.
        assertEquals(1, request("GET", "/api/store/101", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
        heart.performClick();
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_off));
        assertEquals(0, request("GET", "/api/store/101", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
    }

    /**
     * A store handed over as a search result would be: first id 999, which the server does not
     * know, then store 101 pinned beforehand, whose heart must show on and go off at the first
     * tap.
     */
    @Test
    public void storeFromSearchUnpinsWhatItsHeartShowsAndSharesOnlyOnceLoaded() throws Exception {
        User user = signUp("ana.busca.loja@example.com", 1);
        startApp();
        InternalActivityStore gone = Robolectric.buildActivity(InternalActivityStore.class,
                new Intent().putExtra("extras", store(999, "Loja antiga"))).setup().get();
        // The not-found alert is the sign that the load of 999 failed.
        assertTrue(settle(() -> notFoundShown(gone)));
        // Clearing the queue of started activities lets the assertNull below see only what the two
        // taps start.
        shadowOf(gone).clearNextStartedActivities();
        gone.findViewById(R.id.btn_invite_friend).performClick();
        gone.findViewById(R.id.btn_shared).performClick();
        // Neither invite nor share may start anything for a store that never loaded.
        assertNull(shadowOf(gone).getNextStartedActivity());

        // Pinned before the screen opens, and store() carries only id, name and logo, so a heart
        // showing on can only come from the server's reply.
        pinBrand(user, 101);
        InternalActivityStore store = Robolectric.buildActivity(InternalActivityStore.class,
                new Intent().putExtra("extras", store(101, "Atelier Bella"))).setup().get();
        ImageView heart = store.findViewById(R.id.ic_favorite);
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_on));
        heart.performClick();
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_off));
        assertEquals(0, request("GET", "/api/store/101", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
    }

    /** A store as a search result hands it to its screen: id, name and logo only. */
    static Stores store(int id, String name) {
        Stores store = new Stores();
        store.setId(id);
        store.setName(name);
        store.setLogo("");
        return store;
    }

    /** Makes the store or restaurant a favourite of the user on the server. */
    static void pinBrand(User user, int id) throws Exception {
        JsonObject body = new JsonObject();
        // The id goes as a string property: store 101 is sent as "101".
        body.addProperty("store_id", String.valueOf(id));
        // The reply is ignored; callers only rely on the server's state afterwards.
        request("PUT", "/api/customer/preferences/brand", body, user.getAuth_token());
    }

    /** Whether the screen's last alert is the "not found" one. */
    static boolean notFoundShown(Activity screen) {
        // Only the latest alert counts: if another alert came after the not-found one, this
        // returns false.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && shadowOf(alert).getMessage().toString().equals(screen.getString(R.string.erro_ws_not_found));
    }

    /**
     * Pages the grouped list, searches it and filters it by segment, alone and together with
     * search text.
     */
    @Test
    public void pagesSearchesAndFiltersBySegment() throws Exception {
        signUp("ana.lista@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(1);
        assertTrue(settle(() -> home.findViewById(R.id.list_stores) != null));
        ExpandableListView list = home.findViewById(R.id.list_stores);
        View more = home.findViewById(R.id.btn_page_stores);
        assertTrue(settle(() -> list.getExpandableListAdapter() != null));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(View.VISIBLE, more.getVisibility());
        // Each tap on the page button adds groups right away, so the counts are read with no
        // settle: 2, then 4, then 5.
        more.performClick();
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        more.performClick();
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        // At 5 groups the button is gone, so nothing is left to page in.
        assertEquals(View.GONE, more.getVisibility());

        TextView search = home.findViewById(R.id.edt_input_search);
        search.setText("moda");
        // The search result is waited for: only "Moda Homem" matches "moda".
        assertTrue(settle(() -> names(list.getExpandableListAdapter()).equals(List.of("Moda Homem"))));
        search.setText("");
        // Emptying the box brings back six stores, checked at once with no wait.
        assertEquals(6, names(list.getExpandableListAdapter()).size());

        home.findViewById(R.id.edt_filter).performClick();
        pick("Calçados");
        assertEquals("Calçados", ((TextView) home.findViewById(R.id.edt_filter)).getText().toString());
        // Compared after sorting, so only which stores are in the segment matters, not their
        // order.
        assertEquals(List.of("Bravo Sports", "Calçados Passo Certo"), sorted(names(list.getExpandableListAdapter())));
        home.findViewById(R.id.edt_filter).performClick();
        pick("Todos");
        assertEquals(List.of("Atelier Bella", "Bravo Sports"), names(list.getExpandableListAdapter()).subList(0, 2));
        assertEquals(View.VISIBLE, more.getVisibility());

        // A segment picked with search text shows the matches; emptying the box shows the whole segment.
        search.setText("bravo");
        home.findViewById(R.id.edt_filter).performClick();
        pick("Calçados");
        assertEquals(List.of("Bravo Sports"), names(list.getExpandableListAdapter()));
        search.setText("");
        assertEquals(List.of("Bravo Sports", "Calçados Passo Certo"), sorted(names(list.getExpandableListAdapter())));
    }

    /** A session the server no longer knows, outside HomeActivity: the 403 leaves the list empty. */
    @Test
    public void expiredTokenOutsideHomeListsNothing() throws Exception {
        // The sign-up only supplies the user's mall; the global token is then replaced by one the
        // server does not know, so the list request gets a 403.
        Shopping mall = signUp("ana.lojas.403@example.com", 1).getShopping();
        // Constants.TOKEN_USER is static, so this value stays for whatever runs later in the same
        // process.
        Constants.TOKEN_USER = "expirado";
        // Runnable::run makes every AsyncTask run inline on the calling thread instead of on a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity host = hosted(new StoresFragment(), mall).get();
        // With no HomeActivity around, a Progress dialog no longer showing is the sign that the
        // reply was handled.
        assertTrue(settle(StoresTest::loaded));
        // No adapter at all, not an empty one, is what the 403 leaves.
        assertNull(((ExpandableListView) host.findViewById(R.id.list_stores)).getExpandableListAdapter());
    }

    /** The screen in a plain activity (not HomeActivity) for the mall, its reply not yet handled. */
    static ActivityController<FragmentActivity> hosted(Fragment screen, Shopping mall) {
        // The mall is put in the host's intent under "extras"; setup takes the activity through
        // create, start and resume.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("extras", mall)).setup();
        // commitNow adds the fragment synchronously into the activity's root content frame, so its
        // views exist once this returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return host;
    }

    /** Whether no loading dialog is showing any more. */
    static boolean loaded() {
        // Dialogs once shown stay in Robolectric's list after dismissal, hence the isShowing test;
        // true also when no Progress was ever shown.
        return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof Progress && d.isShowing());
    }

    /**
     * Two stores in one group: the first with news, sales and a logo the stub server serves, the
     * second with none of these; the shared helper checks that reusing the first's row for the
     * second clears both.
     */
    @Test
    public void aRecycledRowShowsNoBadgeOrLogoOfTheEarlierStore() throws Exception {
        Stores bella = new Gson().fromJson("{\"name\":\"Atelier Bella\",\"news\":1,\"sales\":1,\"segments\":[{\"name\":\"Moda\"}],"
                + "\"logo\":\"" + mallApi.getBaseUrl() + "/img/lista-lojas.png\"}", Stores.class);
        Stores bravo = new Gson().fromJson("{\"name\":\"Bravo Sports\",\"segments\":[{\"name\":\"Esportes\"}],\"logo\":\"\"}", Stores.class);
        // Group "A" holds Atelier Bella as child 0 and Bravo Sports as child 1.
        assertSecondChildShownRightInFirstChildsRow(new SearchStoresAdapter(RuntimeEnvironment.getApplication(),
                List.of("A"), new HashMap<>(Map.of("A", Arrays.asList(bella, bravo)))));
    }

    /** The first child's row, its logo in, reused for the second child: no badge, no logo. */
    static void assertSecondChildShownRightInFirstChildsRow(ExpandableListAdapter adapter) throws InterruptedException {
        // The list serves only as the parent passed to getChildView; it never gets this adapter.
        ExpandableListView list = new ExpandableListView(RuntimeEnvironment.getApplication());
        // A null convertView makes the adapter build a fresh row.
        View row = adapter.getChildView(0, 0, false, null, list);
        // The first logo must be fully in before reuse, or a load landing late would make the
        // check below depend on timing instead of on the reset.
        ImageView logo = logoLoaded(row);
        // Passing row back as convertView is how a list recycles it; the return value is ignored
        // because the checks read row itself.
        adapter.getChildView(0, 1, false, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.icon_badge).getVisibility());
        // ic_placeholder here means the second store's empty logo left no earlier image behind.
        assertEquals(R.drawable.ic_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /**
     * For OfferAdapter and FeaturedAdapter alike: row 0's view is rebound to an item with no image
     * before its first load starts, and once every load has settled that view must still show the
     * placeholder.
     */
    @Test
    public void aRecycledOfferRowGetsNoLogoStillPendingForTheEarlierOffer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String sale = "{\"name\":\"Liquida\",\"logo\":\"" + mallApi.getBaseUrl() + "/img/lista-ofertas.png\"}";
        String featured = "{\"name\":\"Liquida\",\"image\":\"" + mallApi.getBaseUrl() + "/img/lista-destaques.png\"}";
        BaseAdapter[] adapters = {
                new OfferAdapter(context, Arrays.asList(new Gson().fromJson(sale, Offer.class), new Offer()), R.layout.item_list),
                new FeaturedAdapter(context, Arrays.asList(new Gson().fromJson(featured, Featured.class), new Featured()))};
        for (BaseAdapter adapter : adapters) {
            ListView list = new ListView(context);
            View row = adapter.getView(0, null, list);
            // Position 1 is bound into row 0's view before any layout, so the load deferred for
            // position 0 has not yet started.
            adapter.getView(1, row, list);
            ImageView logo = laidOut(row);
            // the same logo in another row: once it is in, the row's earlier load would be done;
            // then the batches Picasso still hands over
            logoLoaded(adapter.getView(0, null, list));
            // Four 250 ms looper steps cover batches 200 ms apart, while the real sleeps give
            // Picasso's background threads time to post in between.
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The pending load for the earlier item must not have reached this view.
            assertEquals(R.drawable.ic_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
    }

    /** Lays the row out as its list does, which lets Picasso start the load it deferred till then. */
    static ImageView laidOut(View row) {
        // 480 px wide exactly and height unconstrained, as a vertical list measures its rows; the
        // layout then gives the image a non-zero size.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 480, row.getMeasuredHeight());
        ImageView logo = row.findViewById(R.id.img_content);
        // Dispatching pre-draw by hand does what the first frame would do: listeners waiting for a
        // measured size run now.
        logo.getViewTreeObserver().dispatchOnPreDraw();
        return logo;
    }

    /** The row laid out; its img_content once Picasso has put the logo in. */
    static ImageView logoLoaded(View row) throws InterruptedException {
        ImageView logo = laidOut(row);
        // Picasso hands its results over in batches 200 ms apart, on the looper clock
        assertTrue(settle(() -> {
            // Each poll moves the looper clock 250 ms, past one batch interval, before looking at
            // the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Done once the drawable no longer comes from ic_placeholder.
            return shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_placeholder;
        }));
        return logo;
    }

    /** Picks the item with this text in the dropdown dialog shown last. */
    static void pick(String text) {
        // Items are matched on String.valueOf of each adapter item, so they must print as their
        // label.
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(text)) {
                // performItemClick goes through the list's item listener as a tap would; idle then
                // runs what that listener posted.
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown label fails the test instead of leaving the filter as it was.
        throw new AssertionError(text + " not in the dialog");
    }

    static List<String> sorted(List<String> names) {
        // Sorts a copy, so the caller's list, possibly an immutable List.of, is never changed.
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    /** The names of the stores shown, group by group. */
    static List<String> names(ExpandableListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                names.add(name(adapter.getChild(g, c)));
            }
        }
        return names;
    }

    private static String name(Object child) {
        // Children are either Stores or Gastronomy; any other type fails with a
        // ClassCastException.
        return child instanceof Stores ? ((Stores) child).getName() : ((Gastronomy) child).getName();
    }

    /** Taps the row of the named child as the user does. */
    static void clickChild(ExpandableListView list, String name) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name(adapter.getChild(g, c)).equals(name)) {
                    // Expanding comes first because a child of a collapsed group has no flat list
                    // position.
                    list.expandGroup(g);
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The clicked view is a throwaway and the row id is 0; the flat position is
                    // what the list turns back into group and child.
                    list.performItemClick(new View(list.getContext()), flat, 0);
                    return;
                }
            }
        }
        // Reached only when no child in any group has that name.
        throw new AssertionError(name + " not in the list");
    }
}
