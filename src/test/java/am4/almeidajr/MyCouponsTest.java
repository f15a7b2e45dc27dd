/*
 * Drives the promotions screen of HomeActivity through its "Meus cupons" button against the server
 * that request and mallApi reach. The tests check four things: the coupon list and a coupon's
 * detail screen, the empty-list message, that countdown texts stop changing once the screen's
 * fragment is removed, and that reused coupon rows keep no logo from an earlier coupon. The first
 * three tests open the segment "Gastronomia" and wait for its two promotion cards before tapping
 * btn_my_ticket. The last test builds both coupon adapters directly, with no activity.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.TicketAdapter;
import am4.almeidajr.adapter.TicketAdapterListView;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.model.User;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Meus cupons" on the promotions screen lists the user's coupons; a coupon opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest extends PromotionsTestBase {

    @Test
    public void myCouponsListsTheUsersCouponsAndOpensOne() throws Exception {
        // The returned user's id and auth token are used again to read the same coupons back from
        // the server.
        User user = storeCouponHolder();
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        RecyclerView cards = promo.findViewById(R.id.rvMainPromo);
        // The two cards are awaited before the tap, so the coupon list that follows is read only
        // after the segment's own load has landed.
        assertTrue(settle(() -> cards.getChildCount() == 2));

        promo.findViewById(R.id.btn_my_ticket).performClick();
        RecyclerView coupons = promo.findViewById(R.id.lv_segments);
        // Both conditions are needed: the adapter must hold the two coupons and at least one row
        // must be laid out, because row looks through the bound child views.
        assertTrue(settle(() -> coupons.getAdapter().getItemCount() == 2 && coupons.getChildCount() > 0));
        // Showing the coupon list hides the promotions scroll view.
        assertEquals(View.GONE, promo.findViewById(R.id.promoScrollView).getVisibility());
        // The server's own coupon list is the reference: two coupons, the first for promotion
        // 5001, the one the tapped row must carry.
        JsonArray held = request("GET", "/api/mycoupons/1/" + user.getId(), null, user.getAuth_token())
                .getAsJsonObject().getAsJsonArray("mycoupons");
        assertEquals(2, held.size());
        assertEquals("5001", held.get(0).getAsJsonObject().get("promotion_id").getAsString());

        // The row text joins name and price with " \n", while the detail screen shows the same
        // pair on one line, "Pizza grande R$ 39,90".
        View pizza = row(coupons, "Pizza grande \nR$ 39,90");
        assertEquals("Cantina Nonna", text(pizza, R.id.tv_store));
        pizza.performClick();
        // The tapped row passes its coupon to the detail screen as the serializable extra
        // "ticket".
        Intent detail = started(promo, TicketDetailActivity.class);
        assertEquals("5001", ((Ticket) detail.getSerializableExtra("ticket")).getPromotion_id());
        // Building the detail activity from that intent alone shows the extra is enough to fill
        // the store, name and price fields.
        TicketDetailActivity screen = Robolectric.buildActivity(TicketDetailActivity.class, detail).setup().get();
        assertEquals("Cantina Nonna", ((TextView) screen.findViewById(R.id.txt_ticket_store_name)).getText().toString());
        assertEquals("Pizza grande R$ 39,90", ((TextView) screen.findViewById(R.id.txt_ticket_name)).getText().toString());
        assertEquals("R$ 39,90", ((TextView) screen.findViewById(R.id.txt_ticket_price_after)).getText().toString());
    }

    @Test
    public void userWithoutCouponsGetsTheNoCouponText() throws Exception {
        // A freshly signed-up user holds no coupons, so the list stays empty and the no_tickets
        // text is shown.
        signUp("ana.semcupom@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        assertTrue(settle(() -> ((RecyclerView) promo.findViewById(R.id.rvMainPromo)).getChildCount() == 2));
        promo.findViewById(R.id.btn_my_ticket).performClick();
        TextView none = promo.findViewById(R.id.no_tickets);
        assertTrue(settle(() -> none.getVisibility() == View.VISIBLE));
        assertEquals(promo.getString(R.string.no_data_tickets), none.getText().toString());
    }

    @Test
    public void couponAndCardCountdownsStopWhenTheScreenGoes() throws Exception {
        storeCouponHolder();
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        RecyclerView cards = promo.findViewById(R.id.rvMainPromo);
        assertTrue(settle(() -> cards.getChildCount() == 2));
        promo.findViewById(R.id.btn_my_ticket).performClick();
        RecyclerView coupons = promo.findViewById(R.id.lv_segments);
        // The wait ends only once the first coupon row's tv_time holds text, so its countdown has
        // written at least once.
        assertTrue(settle(() -> coupons.getChildCount() > 0 && !text(coupons.getChildAt(0), R.id.tv_time).isEmpty()));
        // One countdown from the coupon list and one from the promotion cards, both kept past the
        // fragment's removal.
        TextView[] times = {coupons.getChildAt(0).findViewById(R.id.tv_time), cards.getChildAt(0).findViewById(R.id.cardview_time)};

        FragmentManager fragments = promo.getSupportFragmentManager();
        // commitNow removes the container's fragment at once, and idling the main looper runs any
        // work the teardown posted before the texts are blanked.
        fragments.beginTransaction().remove(fragments.findFragmentById(R.id.container)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Blanking the texts gives a baseline: a countdown still running would write into them
        // again.
        for (TextView time : times) {
            time.setText("");
        }
        // A real 2.2 s sleep lets any timer fire off the main thread, and the idle after it runs
        // whatever they posted, so a live countdown would have refilled the text.
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView time : times) {
            assertEquals("", time.getText().toString());
        }
    }

    /** Rows reused for a coupon without a logo while the earlier coupon's logo is still on its way. */
    @Test
    public void aRecycledCouponRowShowsNoLogoOfTheEarlierCoupon() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The two coupons share name, deadline and amount. Only the first gets a store_logo URL on
        // the test server; the second has no logo.
        String coupon = "{\"promotion_name\":\"Combo burger\",\"promotion_deadline\":\"2030-01-05T10:00:00Z\",\"promotion_amount\":3";
        List<Ticket> coupons = Arrays.asList(new Gson().fromJson(coupon + ",\"store_logo\":\"" + mallApi.getBaseUrl() + "/img/loja-111.png\"}",
                Ticket.class), new Gson().fromJson(coupon + "}", Ticket.class));
        TicketAdapterListView listAdapter = new TicketAdapterListView(context, coupons, null);
        ListView list = new ListView(context);
        // The row built for coupon 0 starts its logo download and is reused at once for coupon 1,
        // before that download can return.
        View row = listAdapter.getView(0, null, list);
        listAdapter.getView(1, row, list);
        // The same race is set up for the RecyclerView adapter: one holder is bound to coupon 0,
        // then to coupon 1.
        RecyclerView.Adapter adapter = new TicketAdapter(context, coupons, null);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);

        // the downloads run one after the other: once a later one of the same logo is in, the earlier ones are done
        ImageView later = listAdapter.getView(0, null, list).findViewById(R.id.image_logo);
        // This third view asks for the same logo, so once it shows something other than the
        // placeholder, the two earlier requests have had their turn.
        assertTrue(settle(() -> shadowOf(later.getDrawable()).getCreatedFromResId() != R.drawable.ic_placeholder));
        // Both reused views now hold the logo-less coupon, so each must still show the placeholder
        // resource.
        for (View shown : new View[] {row, holder.itemView}) {
            ImageView logo = shown.findViewById(R.id.image_logo);
            assertEquals(R.drawable.ic_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
    }
}
