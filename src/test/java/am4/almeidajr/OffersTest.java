/*
 * Covers the sales screen that NavigationUtil places into HomeActivity and the
 * InternalActivityOffer screen: list contents, opening offers by row, pinning from a row and from
 * the detail screen, the unpin reply, opening by id with calendar, share and map, an expired
 * token, and screens left before their replies. pinnedOnServer reads a sale's pin state through
 * mall 1's sales listing with the user's token, so every test signs up with mall 1 and assigns
 * user first. The last test hosts seven fragments in turn and destroys each at once, first with
 * the server up and then after mallApi.stop().
 */
package am4.almeidajr;

import static am4.almeidajr.StoresTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fragment.BlogFragment;
import am4.almeidajr.fragment.GastronomyFragment;
import am4.almeidajr.fragment.IndoorMapsFragment;
import am4.almeidajr.fragment.NewsFragment;
import am4.almeidajr.fragment.OffersFragment;
import am4.almeidajr.fragment.ServicesFragment;
import am4.almeidajr.fragment.StoresFragment;
import am4.almeidajr.internals.InternalActivityIndoorsMap;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.NavigationUtil;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sales screen shown by HomeActivity's navigator: the lists, a row's pin on the server and the
 * offer screen, opened by item and by id, with its pin, calendar, share and map.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest extends SignedUpTestBase {

    /**
     * Assigned at the start of each test; pinnedOnServer reads its auth token.
     */
    private User user;

    /** Whether the server holds the sale pinned for the user, read back through the sales list. */
    private boolean pinnedOnServer(int id) throws Exception {
        // The mall id is fixed at 1 here, matching the mall every test signs up with.
        for (JsonElement s : request("GET", "/api/shopping/1/sales", null, user.getAuth_token())
                .getAsJsonObject().getAsJsonArray("sales")) {
            if (s.getAsJsonObject().get("id").getAsInt() == id) {
                // Returns the is_pinned value of the sale with this id, where 1 means pinned.
                return s.getAsJsonObject().get("is_pinned").getAsInt() == 1;
            }
        }
        throw new AssertionError("sale " + id + " not listed");
    }

    @Test
    public void listsSalesPinsARowAndOpensTheOffer() throws Exception {
        user = signUp("ana.offers@example.com", 1);
        HomeActivity home = startApp();
        // The fragment is given the mall HomeActivity received in its "extras" and an empty
        // string.
        new NavigationUtil().navigateTo(new OffersFragment(), home.getSupportFragmentManager(),
                (Shopping) home.getIntent().getSerializableExtra("extras"), "");
        // list_offers exists only once the fragment's view has been created.
        assertTrue(settle(() -> home.findViewById(R.id.list_offers) != null));
        ListView featured = home.findViewById(R.id.list_offers_featured);
        ListView list = home.findViewById(R.id.list_offers);
        // The main list holds two sales. The featured list carries the dress sale, while the main
        // list starts with the running-shoe sale.
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals("Vestidos com 30% de desconto", ((Offer) featured.getAdapter().getItem(0)).getName());
        assertEquals("Tênis de corrida em 10x", ((Offer) list.getAdapter().getItem(0)).getName());

        // Each row opens its own sale, so a stale item from an earlier click would show on the
        // second check.
        shadowOf(list).performItemClick(0);
        assertEquals("Tênis de corrida em 10x", ((Offer) started(home, InternalActivityOffer.class).getSerializableExtra("extras")).getName());
        shadowOf(list).performItemClick(1);
        assertEquals(((Offer) list.getAdapter().getItem(1)).getName(),
                ((Offer) started(home, InternalActivityOffer.class).getSerializableExtra("extras")).getName());
        // Row 0's pin toggles sale 2002 only, and sale 2003 stays unpinned; the second click
        // unpins 2002 again.
        list.getChildAt(0).findViewById(R.id.pin).performClick();
        assertTrue(settle(() -> ((Offer) list.getAdapter().getItem(0)).is_pinned()));
        assertTrue(pinnedOnServer(2002));
        assertFalse(pinnedOnServer(2003));
        list.getChildAt(0).findViewById(R.id.pin).performClick();
        assertTrue(settle(() -> !((Offer) list.getAdapter().getItem(0)).is_pinned()));
        assertFalse(pinnedOnServer(2002));

        list.getChildAt(0).performClick();
        InternalActivityOffer offer = Robolectric.buildActivity(InternalActivityOffer.class,
                started(home, InternalActivityOffer.class)).setup().get();
        assertEquals("Tênis de corrida em 10x", ((TextView) offer.findViewById(R.id.txt_internal_offer_name)).getText().toString());
        offer.findViewById(R.id.ic_favorite).performClick();
        assertTrue(settle(() -> {
            try {
                return pinnedOnServer(2002);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void unpinConfirmedOkShowsTheOfferUnpinned() throws Exception {
        user = signUp("ana.desfixa@example.com", 1);
        startApp();
        JsonObject sale = new JsonObject();
        sale.addProperty("sale_id", "2001");
        // Sale 2001 is pinned through the API before the screen opens, so the screen loads with
        // ic_pin_on.
        request("PUT", "/api/customer/pin/sale", sale, user.getAuth_token());
        InternalActivityOffer offer = Robolectric.buildActivity(InternalActivityOffer.class,
                new Intent().putExtra("id", 2001)).setup().get();
        ImageView pin = offer.findViewById(R.id.ic_favorite);
        assertTrue(settle(() -> shadowOf(pin.getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_on));
        // a server that answers the unpin (DELETE) of the pinned offer with status "ok"
        offer.processFinish(new JSONObject("{\"status\":\"ok\"}"), "favorite");
        // A reply of status "ok" for the "favorite" call turns the pin drawable to ic_pin_off.
        assertEquals(R.drawable.ic_pin_off, shadowOf(pin.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offerOpenedByIdWithCalendarShareAndMap() throws Exception {
        user = signUp("ana.offer@example.com", 1);
        startApp();
        // Opened with only an "id" extra, so the screen loads sale 2001 itself; the name shows
        // once the fetch settles.
        InternalActivityOffer offer = Robolectric.buildActivity(InternalActivityOffer.class,
                new Intent().putExtra("id", 2001)).setup().get();
        TextView name = offer.findViewById(R.id.txt_internal_offer_name);
        assertTrue(settle(() -> "Vestidos com 30% de desconto".equals(name.getText().toString())));

        offer.findViewById(R.id.btn_save_calendar).performClick();
        Intent calendar = shadowOf(offer).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Vestidos com 30% de desconto", calendar.getStringExtra(CalendarContract.Events.TITLE));
        offer.findViewById(R.id.btn_shared).performClick();
        Intent share = shadowOf(offer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share subject is "Promoção", the offer name, then "/" and the mall name.
        assertEquals("Promoção Vestidos com 30% de desconto/Shopping Mar Azul", share.getStringExtra(Intent.EXTRA_SUBJECT));
        offer.findViewById(R.id.btn_view_map).performClick();
        // The map button must start the indoor map screen.
        started(offer, InternalActivityIndoorsMap.class);
    }

    /** A session the server no longer knows, outside HomeActivity: the 403 leaves the lists empty. */
    @Test
    public void expiredTokenOutsideHomeListsNothing() throws Exception {
        user = signUp("ana.ofertas.403@example.com", 1);
        // The token is replaced with one the server does not know, and the fragment is hosted
        // outside HomeActivity; the list keeps a null adapter.
        Constants.TOKEN_USER = "expirado";
        FragmentActivity host = hosted(new OffersFragment(), user.getShopping()).get();
        assertTrue(settle(StoresTest::loaded));
        assertNull(((ListView) host.findViewById(R.id.list_offers)).getAdapter());
    }

    /** Each screen left before its reply comes, an answer or an error (server down), only closes its dialog. */
    @Test
    public void screensLeftBeforeTheirReplyEndQuietly() throws Exception {
        Shopping mall = signUp("ana.saiu@example.com", 1).getShopping();
        // In round one the replies arrive after each screen is destroyed. mallApi.stop() at the
        // end of that round makes round two's replies errors. The test passes only if neither kind
        // of late reply throws.
        for (int round = 0; round < 2; round++) {
            for (Fragment screen : List.of(new OffersFragment(), new NewsFragment(), new ServicesFragment(),
                    new StoresFragment(), new GastronomyFragment(), new BlogFragment(), new IndoorMapsFragment())) {
                // Each fragment is hosted and taken straight through pause, stop and destroy,
                // before its request can be answered.
                hosted(screen, mall).pause().stop().destroy();
            }
            assertTrue(settle(StoresTest::loaded));
            mallApi.stop();
        }
    }
}
