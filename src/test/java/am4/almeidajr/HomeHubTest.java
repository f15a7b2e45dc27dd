/*
 * Checks the hub screen that hosts each section in R.id.container: every drawer position, the
 * redirect extra given at start, the toolbar menu items and the Back key. Screens are read back
 * through shown, which idles the main looper for a fixed time. Menu and store links are read as
 * intents that Robolectric records instead of launching. mallOne fetches the mall list from the
 * local replacement with the guest token, so tests can build HomeActivity directly with mall 1.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fragment.AboutFragment;
import am4.almeidajr.fragment.CineFragment;
import am4.almeidajr.fragment.GastronomyFragment;
import am4.almeidajr.fragment.HomeShoppingFragment;
import am4.almeidajr.fragment.NewsFragment;
import am4.almeidajr.fragment.ParkingFragment;
import am4.almeidajr.fragment.ServicesFragment;
import am4.almeidajr.fragment.StoresFragment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Constants;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home hub: drawer positions, the redirect extra, the menu, and Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeHubTest extends SignedUpTestBase {

    /** The screen in the container, once its first replies had time to arrive. */
    private static Fragment shown(HomeActivity home) throws InterruptedException {
        // Runs a fixed 20 rounds of idle plus a 50 ms sleep, about one second, because the wanted
        // fragment class differs per call and there is no single condition to wait on. The result
        // is whatever fragment sits in the container at that point, which may still be null.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerOpensEachScreenAndMenuOpensItsScreens() throws Exception {
        signUp("ana.hub@example.com", 2);
        HomeActivity home = startApp();
        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        Class<?>[] screens = {HomeShoppingFragment.class, StoresFragment.class, GastronomyFragment.class,
                CineFragment.class, ServicesFragment.class, ParkingFragment.class, null, NewsFragment.class,
                AboutFragment.class, null};
        for (int position = 0; position < screens.length; position++) {
            // Cleared each round so that a null position reads the intent started by its own tap,
            // not an earlier one.
            shadowOf(home).clearNextStartedActivities();
            shadowOf(drawer).performItemClick(position);
            if (screens[position] != null) {
                assertEquals("position " + position, screens[position], shown(home).getClass());
            } else {
                Intent store = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.ajplace", store.getDataString());
            }
        }

        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.btn_search);
        // Search receives the current mall; its id 2 matches the mall given to signUp.
        assertEquals(2, ((Shopping) started(home, SearchActivity.class).getSerializableExtra("extras")).getId());
        shadowOf(home).clickMenuItem(R.id.btn_notify);
        started(home, NotificationActivity.class);
        shadowOf(home).clickMenuItem(R.id.btn_spotify);
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().startsWith("https://open.spotify.com/"));
        shadowOf(home).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share wraps its text intent in a chooser, so the text is read from the EXTRA_INTENT
        // inside it.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void guestGetsAlertInsteadOfInbox() throws Exception {
        // Built directly with mall 1 and no signUp, so there is no signed-in user and the
        // notification button must alert instead of opening the inbox.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("extras", mallOne())).setup().get();
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.btn_notify);
        assertNull(shadowOf(home).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.login_required), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void redirectOpensItsScreen() throws Exception {
        signUp("ana.redirect@example.com", 1);
        startApp();
        String[] redirects = {"cinema", "news", "promo2", "other"};
        Class<?>[] screens = {CineFragment.class, NewsFragment.class, Promo2Activity.class, HomeShoppingFragment.class};
        for (int i = 0; i < redirects.length; i++) {
            // A fresh HomeActivity is built per redirect value; each carries segmentId 12, which
            // only the promo2 case is checked to pass on as a fragment argument.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                    .putExtra("extras", mallOne()).putExtra("redirect", redirects[i]).putExtra("segmentId", "12");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
            Fragment fragment = shown(home);
            // The redirect value is the failure message, and an unknown value such as other falls
            // back to the mall home screen.
            assertEquals(redirects[i], screens[i], fragment.getClass());
            if (redirects[i].equals("promo2")) {
                assertEquals("12", fragment.getArguments().getString("segmentId"));
            }
        }
    }

    @Test
    public void backGoesFirstToTheWebPage() throws Exception {
        signUp("ana.back@example.com", 1);
        HomeActivity home = startApp();
        WebView web = home.findViewById(R.id.webview);
        // First case: the page has history, so Back should call goBack once and leave the task in
        // front.
        shadowOf(web).setCanGoBack(true);
        home.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(home).isTaskMovedToBack());

        shadowOf(web).setCanGoBack(false);
        home.onBackPressed();
        // The count staying at 1 shows the second Back skipped goBack and moved the task to the
        // back instead.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    /** Mall 1 as the mall list gives it. */
    private static Shopping mallOne() throws Exception {
        // Asks the replacement for the mall list with the guest token and deserializes mall 1's
        // JSON object with Gson; if no entry has id 1, the helper fails the test.
        for (com.google.gson.JsonElement mall : request("GET", "/api/shoppings", null, Constants.TOKEN_GUEST)
                .getAsJsonObject().getAsJsonArray("shoppings")) {
            if (mall.getAsJsonObject().get("id").getAsInt() == 1) {
                Shopping shopping = new com.google.gson.Gson().fromJson(mall, Shopping.class);
                assertNotNull(shopping);
                return shopping;
            }
        }
        throw new AssertionError("mall 1 not listed");
    }
}
