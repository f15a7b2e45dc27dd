/*
 * Checks how promotion cards present their remaining coupons. One test reads the cards on the
 * promo1 tabs built for a signed-up user's mall. The other checks PromoDataHolder ordering on its
 * own.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.promotion.PromoDataHolder;
import am4.almeidajr.promotion.SlidingTabsBasicFragment;

import android.content.Intent;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The unit label and colour of a card follow the coupons left: 0 sold out, up to 4 pink, to 9 orange, 10 up green. */
@RunWith(RobolectricTestRunner.class)
public class PromoCardRulesTest extends PromotionsTestBase {

    @Test
    public void labelAndColourFollowTheCouponsLeft() throws Exception {
        signUp("ana.regras@example.com", 1);
        HomeActivity home = startApp();
        // The "redirect" extra promo1 makes HomeActivity host the segment tabs for the mall passed
        // in "extras".
        HomeActivity promo = Robolectric.buildActivity(HomeActivity.class, new Intent(home, HomeActivity.class)
                .putExtra("extras", home.getIntent().getSerializableExtra("extras")).putExtra("redirect", "promo1")).setup().get();
        assertTrue(settle(() -> promo.getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment") != null));
        Fragment tabsFragment = promo.getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment");
        assertTrue(tabsFragment instanceof SlidingTabsBasicFragment);
        ViewPager tabs = tabsFragment.getView().findViewById(R.id.promo_view_pager);

        // Worked through the rule: 12 left is green, 3 is pink and 7 is orange, each read on the
        // tab that holds that card.
        assertCard(tabs, 0, "Pizza grande R$ 39,90", "12", "Cupons", R.color.card_green);
        assertCard(tabs, 0, "Combo burger", "3", "Cupons", R.color.card_pink);
        assertCard(tabs, 1, "Vestido de verão", "7", "Cupons", R.color.card_orange);
        // A sold-out card shows no count and the word "Esgotado", on the pink colour.
        assertCard(tabs, 2, "Tênis de corrida", "", "Esgotado", R.color.card_pink);
    }

    @Test
    public void cardsWithEqualCouponsLeftRankEqual() {
        assertEquals(0, holder(3).compareTo(holder(3)));
        assertEquals(0, holder(0).compareTo(holder(0)));
        // A card with 0 coupons compares above one with 3, so in an ascending sort sold-out cards
        // come after those still offering coupons.
        assertTrue(holder(0).compareTo(holder(3)) > 0 && holder(3).compareTo(holder(0)) < 0);
    }

    /**
     * Only the coupon count is set, so the holders compared above differ in nothing else.
     */
    private static PromoDataHolder holder(int couponsLeft) {
        PromoDataHolder holder = new PromoDataHolder();
        holder.setUn(couponsLeft);
        return holder;
    }

    private static void assertCard(ViewPager tabs, int tab, String name, String un, String unDesc, int colour) throws Exception {
        // The pager is moved first so that tab's page is in the view tree, since card only
        // searches views that exist.
        tabs.setCurrentItem(tab);
        assertTrue(settle(() -> card(tabs, name) != null));
        View card = card(tabs, name);
        assertEquals(un, text(card, R.id.cardview_un));
        assertEquals(unDesc, text(card, R.id.cardview_un_desc));
        // The expected colour is resolved from resources and matched against the card's default
        // background colour.
        assertEquals(tabs.getResources().getColor(colour), ((CardView) card).getCardBackgroundColor().getDefaultColor());
    }
}
