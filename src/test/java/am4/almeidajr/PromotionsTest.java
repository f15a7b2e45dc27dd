/*
 * Follows a tap on a home-screen segment tile into HomeActivity's promo2 route. It checks the
 * cards Promo2Activity lists: store, coupon count and label, price lines and countdown. The card
 * count is matched against a direct call to the promotion list route. The guest path, a mall with
 * a nameless segment, a view remade by detaching and attaching the fragment, and a mall with no
 * segments are covered in turn, each reading cards by text through PromotionsTestBase's helpers.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Progress;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A segment tile of the home screen opens that segment's promotion cards (Promo2Activity). */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends PromotionsTestBase {

    @Test
    public void segmentTileOpensItsPromotionCards() throws Exception {
        signUp("ana.promo@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        // The tile starts HomeActivity with redirect promo2 and the tapped segment's id, 1.
        assertEquals("promo2", promo.getIntent().getStringExtra("redirect"));
        assertEquals("1", promo.getIntent().getStringExtra("segmentId"));
        assertTrue(promo.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Promo2Activity);

        TextView title = promo.findViewById(R.id.textMainPromo);
        RecyclerView cards = promo.findViewById(R.id.rvMainPromo);
        assertTrue(settle(() -> title.getText().toString().equals("Gastronomia") && cards.getChildCount() == 2));
        // The same route, called with the guest token, must return exactly the two promotions
        // shown.
        JsonArray listed = request("GET", "/api/promotionlist-v2/1/1", null, Constants.TOKEN_GUEST).getAsJsonObject().getAsJsonArray("promotions");
        assertEquals(2, listed.size());

        View burger = row(cards, "Combo burger");
        assertEquals("Burger Mar", text(burger, R.id.cardview_loja));
        assertEquals("3", text(burger, R.id.cardview_un));
        assertEquals("Cupons", text(burger, R.id.cardview_un_desc));
        // A discount card shows the full price, then "com" and the percentage.
        assertEquals("R$ 32,00", text(burger, R.id.cardview_price_before));
        assertEquals("com", text(burger, R.id.cardview_price_desc_after));
        assertEquals("25%", text(burger, R.id.cardview_price_after));
        View pizza = row(cards, "Pizza grande R$ 39,90");
        assertEquals("Cantina Nonna", text(pizza, R.id.cardview_loja));
        assertEquals("12", text(pizza, R.id.cardview_un));
        // A fixed-price card shows "por" and the new price instead.
        assertEquals("por", text(pizza, R.id.cardview_price_desc_after));
        assertEquals("R$ 39,90", text(pizza, R.id.cardview_price_after));
        // the deadline is day 5 at 10:00 UTC: the countdown shows 4 or 5 days
        assertTrue(settle(() -> text(pizza, R.id.cardview_time).startsWith("Termina em  4d")
                || text(pizza, R.id.cardview_time).startsWith("Termina em  5d")));
    }

    @Test
    public void mallWithANamelessSegmentShowsItsTiles() throws Exception {
        // mall 6: a segment with no name next to " Moda "
        signUp("ana.seis@example.com", 6);
        RecyclerView cards = openSegment(startApp(), " Moda ").findViewById(R.id.rvMainPromo);
        assertTrue(settle(() -> row(cards, "Camisa polo") != null));
    }

    @Test
    public void guestReachesPromotionCards() throws Exception {
        HomeActivity home = guestHome(1);
        // The guest home from guestHome(1) is for the mall with id 2, whose segments differ from
        // mall 1's.
        assertEquals(2, ((Shopping) home.getIntent().getSerializableExtra("extras")).getId());

        HomeActivity promo = openSegment(home, "Eletrônicos");
        RecyclerView cards = promo.findViewById(R.id.rvMainPromo);
        assertTrue(settle(() -> cards.getChildCount() == 2));
        View charger = row(cards, "Carregador turbo");
        assertEquals("1", text(charger, R.id.cardview_un));
        // With a single coupon left, the label is the singular "Cupom".
        assertEquals("Cupom", text(charger, R.id.cardview_un_desc));
        assertEquals("com", text(charger, R.id.cardview_price_desc_after));
        assertEquals("30%", text(charger, R.id.cardview_price_after));
    }

    @Test
    public void cardsLoadAgainWhenTheirViewIsMadeAgain() throws Exception {
        signUp("ana.volta@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        assertTrue(settle(() -> ((TextView) promo.findViewById(R.id.textMainPromo)).getText().toString().equals("Gastronomia")));

        FragmentManager fragments = promo.getSupportFragmentManager();
        Fragment cards = fragments.findFragmentById(R.id.container);
        // Detaching and attaching destroys and remakes the fragment's view, which starts the
        // loading again; the dialog taken next is the one that new load shows.
        fragments.beginTransaction().detach(cards).commitNow();
        fragments.beginTransaction().attach(cards).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        TextView title = promo.findViewById(R.id.textMainPromo);
        // The reload must refill the title and dismiss its own dialog.
        assertTrue(settle(() -> title.getText().toString().equals("Gastronomia") && !loading.isShowing()));
    }

    @Test
    public void mallWithoutSegmentsClosesTheLoadingDialog() throws Exception {
        signUp("ana.praia@example.com", 3);
        HomeActivity home = startApp();
        // promo2 is opened with no segmentId for mall 3, which has no segments.
        Robolectric.buildActivity(HomeActivity.class, new Intent(home, HomeActivity.class)
                .putExtra("extras", home.getIntent().getSerializableExtra("extras")).putExtra("redirect", "promo2")).setup();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof Progress);
        // The loading dialog must still be dismissed when there is nothing to list.
        assertTrue(settle(() -> !loading.isShowing()));
    }
}
