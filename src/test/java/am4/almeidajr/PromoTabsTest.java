/*
 * Checks the SlidingTabsBasicFragment that HomeActivity hosts for its two promotion routes. On
 * promo1 it shows one tab per segment of the mall; on promo2, opened from a segment tile, it shows
 * the mall's other segments. Each test reaches the pager through the tabs helper, which waits for
 * the fragment's view, then finds cards by their text. Further cases feed padded and nameless
 * segment names straight to processFinish and check that a mall with no segments still dismisses
 * the Progress dialog. A last case checks that card countdowns stop updating once the activity is
 * destroyed.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.promotion.PromoActivity;
import am4.almeidajr.promotion.SlidingTabsBasicFragment;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Progress;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The segment tabs (SlidingTabsBasicFragment) that the promotions screens host. */
@RunWith(RobolectricTestRunner.class)
public class PromoTabsTest extends PromotionsTestBase {

    @Test
    public void otherSegmentsOfTheMallAreTabsWithTheirCards() throws Exception {
        signUp("ana.tabs@example.com", 1);
        HomeActivity promo = openSegment(startApp(), "Gastronomia");
        ViewPager tabs = tabs(promo);
        // Opening Gastronomia leaves the mall's two other segments as tabs, in this order.
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("Moda", tabs.getAdapter().getPageTitle(0));
        assertEquals("Esportes", tabs.getAdapter().getPageTitle(1));

        // Tab 1 must be current before its cards can be found among the pager's views.
        tabs.setCurrentItem(1);
        assertTrue(settle(() -> card(tabs, "Tênis de corrida") != null));
        // the sold-out card: no count, "Esgotado"
        View sneakers = card(tabs, "Tênis de corrida");
        assertEquals("", text(sneakers, R.id.cardview_un));
        assertEquals("Esgotado", text(sneakers, R.id.cardview_un_desc));
    }

    @Test
    public void promo1ShowsEverySegmentAsATab() throws Exception {
        HomeActivity home = startAppFor("ana.promo1@example.com");
        Intent promo1 = new Intent(home, HomeActivity.class).putExtra("extras", home.getIntent().getSerializableExtra("extras"))
                .putExtra("redirect", "promo1");
        HomeActivity promo = Robolectric.buildActivity(HomeActivity.class, promo1).setup().get();
        // On promo1 the container holds PromoActivity, whose tabs include every segment, the first
        // one too.
        assertTrue(promo.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PromoActivity);
        ViewPager tabs = tabs(promo);
        assertEquals(3, tabs.getAdapter().getCount());
        assertEquals("Gastronomia", tabs.getAdapter().getPageTitle(0));
        assertEquals("Moda", tabs.getAdapter().getPageTitle(1));
        assertEquals("Esportes", tabs.getAdapter().getPageTitle(2));
        assertTrue(settle(() -> card(tabs, "Combo burger") != null));
    }

    @Test
    public void segmentsWithSpacesOrNoNameAreLoadedToo() throws Exception {
        HomeActivity home = guestHome(0);
        // An expired session: the screen's own requests fail, and the segments arrive as below.
        Constants.TOKEN_USER = "token-expirado";
        // Opened as promo2 for segment "1", while the token set above makes the screen's own
        // requests fail.
        HomeActivity promo = Robolectric.buildActivity(HomeActivity.class, new Intent(home, HomeActivity.class)
                .putExtra("extras", home.getIntent().getSerializableExtra("extras"))
                .putExtra("redirect", "promo2").putExtra("segmentId", "1")).setup().get();
        Promo2Activity cards = (Promo2Activity) promo.getSupportFragmentManager().findFragmentById(R.id.container);
        // Cleared again before the reply is fed in by hand, so only the screen's start ran with
        // the unknown token.
        Constants.TOKEN_USER = null;
        // Worked through: segment 1 is the current one, and its padded name is trimmed for the
        // title; segment 2, with a null name, and segment 3 become the two tabs, with Esportes at
        // index 1.
        cards.processFinish(new JSONObject("{\"segments\":[{\"id\":\"1\",\"name\":\" Gastronomia \"},"
                + "{\"id\":\"2\",\"name\":null},{\"id\":\"3\",\"name\":\"Esportes\"}]}"), "segments");

        TextView title = promo.findViewById(R.id.textMainPromo);
        assertTrue(settle(() -> title.getText().toString().trim().equals("Gastronomia")));
        ViewPager tabs = tabs(promo);
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("Esportes", tabs.getAdapter().getPageTitle(1));
        assertTrue(settle(() -> card(tabs, "Vestido de verão") != null));
    }

    @Test
    public void namelessAndPaddedSegmentsAreTabsAndNoSegmentsStillCloseTheDialog() throws Exception {
        // mall 6: a segment with no name and one named " Moda ", each with a promotion
        ViewPager tabs = tabs(promo1(signUp("ana.centro@example.com", 6).getShopping()).get());
        assertEquals(2, tabs.getAdapter().getCount());
        assertTrue(settle(() -> card(tabs, "Brinde na entrada") != null));
        tabs.setCurrentItem(1);
        assertTrue(settle(() -> card(tabs, "Camisa polo") != null));
        // mall 4 has no promotion segments
        promo1(signUp("ana.vale@example.com", 4).getShopping());
        // Even with no segments to show, no Progress dialog may stay on screen.
        assertTrue(settle(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof Progress && d.isShowing())));
    }

    @Test
    public void cardCountdownsStopWithTheScreen() throws Exception {
        ActivityController<HomeActivity> promo = promo1(signUp("ana.relogio@example.com", 1).getShopping());
        ViewPager tabs = tabs(promo.get());
        // Waits until the card's countdown has been written at least once, so its timer is known
        // to be running.
        assertTrue(settle(() -> card(tabs, "Combo burger") != null
                && text(card(tabs, "Combo burger"), R.id.cardview_time).startsWith("Termina em")));
        TextView time = card(tabs, "Combo burger").findViewById(R.id.cardview_time);
        // After destroy, the text is cleared and the test sleeps 2.2 s before idling the main
        // looper; any tick still scheduled would write the countdown again.
        promo.pause().stop().destroy();
        time.setText("");
        Thread.sleep(2200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", time.getText().toString());
    }

    /**
     * The mall goes in as "extras" on an application-context intent, and the controller is
     * returned so a test can drive the lifecycle.
     */
    private static ActivityController<HomeActivity> promo1(Shopping mall) {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("extras", mall).putExtra("redirect", "promo1")).setup();
    }

    private HomeActivity startAppFor(String email) throws Exception {
        signUp(email, 1);
        return startApp();
    }

    /**
     * Both the fragment and its view must exist, since the pager is found inside that view.
     */
    private static ViewPager tabs(HomeActivity promo) throws Exception {
        assertTrue(settle(() -> promo.getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment") != null
                && promo.getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment").getView() != null));
        Fragment fragment = promo.getSupportFragmentManager().findFragmentByTag("SlidingTabsBasicFragment");
        assertTrue(fragment instanceof SlidingTabsBasicFragment);
        return fragment.getView().findViewById(R.id.promo_view_pager);
    }
}
