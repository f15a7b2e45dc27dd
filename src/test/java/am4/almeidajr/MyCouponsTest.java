package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.model.Ticket;
import am4.almeidajr.model.User;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Meus cupons" on the promotions screen lists the user's coupons; a coupon opens its detail. */
@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest extends PromotionsTestBase {

    @Test
    public void myCouponsListsTheUsersCouponsAndOpensOne() throws Exception {
        User user = storeCouponHolder();
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        RecyclerView cards = promo.findViewById(R.id.rvMainPromo);
        assertTrue(settle(() -> cards.getChildCount() == 2));

        promo.findViewById(R.id.btn_my_ticket).performClick();
        RecyclerView coupons = promo.findViewById(R.id.lv_segments);
        assertTrue(settle(() -> coupons.getAdapter().getItemCount() == 2 && coupons.getChildCount() > 0));
        assertEquals(View.GONE, promo.findViewById(R.id.promoScrollView).getVisibility());
        JsonArray held = request("GET", "/api/mycoupons/1/" + user.getId(), null, user.getAuth_token())
                .getAsJsonObject().getAsJsonArray("mycoupons");
        assertEquals(2, held.size());
        assertEquals("5001", held.get(0).getAsJsonObject().get("promotion_id").getAsString());

        View pizza = row(coupons, "Pizza grande \nR$ 39,90");
        assertEquals("Cantina Nonna", text(pizza, R.id.tv_store));
        pizza.performClick();
        Intent detail = started(promo, TicketDetailActivity.class);
        assertEquals("5001", ((Ticket) detail.getSerializableExtra("ticket")).getPromotion_id());
        TicketDetailActivity screen = Robolectric.buildActivity(TicketDetailActivity.class, detail).setup().get();
        assertEquals("Cantina Nonna", ((TextView) screen.findViewById(R.id.txt_ticket_store_name)).getText().toString());
        assertEquals("Pizza grande R$ 39,90", ((TextView) screen.findViewById(R.id.txt_ticket_name)).getText().toString());
        assertEquals("R$ 39,90", ((TextView) screen.findViewById(R.id.txt_ticket_price_after)).getText().toString());
    }

    @Test
    public void userWithoutCouponsGetsTheNoCouponText() throws Exception {
        signUp("ana.semcupom@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        assertTrue(settle(() -> ((RecyclerView) promo.findViewById(R.id.rvMainPromo)).getChildCount() == 2));
        promo.findViewById(R.id.btn_my_ticket).performClick();
        TextView none = promo.findViewById(R.id.no_tickets);
        assertTrue(settle(() -> none.getVisibility() == View.VISIBLE));
        assertEquals(promo.getString(R.string.no_data_tickets), none.getText().toString());
    }
}
