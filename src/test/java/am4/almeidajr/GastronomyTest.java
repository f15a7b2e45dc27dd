/*
 * Robolectric tests for the gastronomy screen, drawer position 2, reusing list, picker and hosting
 * helpers from StoresTest. The first test covers the first page and paging, the featured carousel,
 * opening a restaurant from a list row and from a slide, and toggling its favourite against the
 * server. Other tests cover a restaurant opened with only search-result data, filtering by segment
 * combined with the search text, a 403 outside HomeActivity, and a recycled row. Server state such
 * as pins is read back with request using the user's token.
 */
package am4.almeidajr;

import static am4.almeidajr.StoresTest.clickChild;
import static am4.almeidajr.StoresTest.hosted;
import static am4.almeidajr.StoresTest.names;
import static am4.almeidajr.StoresTest.notFoundShown;
import static am4.almeidajr.StoresTest.pinBrand;
import static am4.almeidajr.StoresTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.SearchGastronomyAdapter;
import am4.almeidajr.fragment.GastronomyFragment;
import am4.almeidajr.internals.InternalActivityGastronomy;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.daimajia.slider.library.SliderLayout;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drawer "Gastronomia": categories with paging, the featured carousel, a restaurant and its favourite. */
@RunWith(RobolectricTestRunner.class)
public class GastronomyTest extends SignedUpTestBase {

    @Test
    public void opensRestaurantFromCarouselAndTogglesFavourite() throws Exception {
        User user = signUp("ana.gastro@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(2);
        assertTrue(settle(() -> home.findViewById(R.id.list_gastronomy) != null));
        ExpandableListView list = home.findViewById(R.id.list_gastronomy);
        SliderLayout slider = home.findViewById(R.id.slider);
        assertTrue(settle(() -> list.getExpandableListAdapter() != null));
        assertEquals("Gastronomia", ((TextView) home.findViewById(R.id.txt_gastronomt_title)).getText().toString());
        // Names are sorted because row order is not under test. The first page holds two
        // restaurants.
        assertEquals(List.of("Burger Mar", "Café Grão"), StoresTest.sorted(names(list.getExpandableListAdapter())));
        assertEquals(2, slides(slider));
        // The page button loads the next page, bringing the list to four. It then hides because
        // nothing more remains. The carousel stays at two slides.
        home.findViewById(R.id.btn_page_gastronomy).performClick();
        assertEquals(4, names(list.getExpandableListAdapter()).size());
        assertEquals(View.GONE, home.findViewById(R.id.btn_page_gastronomy).getVisibility());
        assertEquals(2, slides(slider));

        // clickChild finds the child row by its name and clicks it. Sushi Ilha's id is 114.
        clickChild(list, "Sushi Ilha");
        assertEquals(114, ((Gastronomy) started(home, InternalActivityGastronomy.class).getSerializableExtra("extras")).getId());
        slider.setCurrentPosition(0, false);
        // Slide 0 is the carousel's first featured restaurant. Clicking its view opens that
        // restaurant, here Cantina Nonna.
        slider.getCurrentSlider().getView().performClick();
        Intent intent = started(home, InternalActivityGastronomy.class);
        assertEquals("Cantina Nonna", ((Gastronomy) intent.getSerializableExtra("extras")).getName());

        InternalActivityGastronomy restaurant = Robolectric.buildActivity(InternalActivityGastronomy.class, intent).setup().get();
        TextView name = restaurant.findViewById(R.id.txt_internal_gastronomy_name);
        ListView offers = restaurant.findViewById(R.id.list_internal_gastronomy_offer);
        ListView news = restaurant.findViewById(R.id.list_internal_gastronomy_news);
        // The name and the offers adapter come from the restaurant request, so both are waited for
        // before reading.
        assertTrue(settle(() -> name.getText().length() > 0 && offers.getAdapter() != null));
        assertEquals("Cantina Nonna", name.getText().toString());
        // The phone row is an included layout. Its text lives in the inner item_info view.
        assertEquals("(48) 3000-1111", ((TextView) restaurant.findViewById(R.id.gastronomy_phone)
                .findViewById(R.id.item_info)).getText().toString());
        assertEquals("Rodízio de pizza em dobro", ((am4.almeidajr.model.Offer) offers.getAdapter().getItem(0)).getName());
        assertEquals("Cardápio novo na Cantina Nonna", ((am4.almeidajr.model.Offer) news.getAdapter().getItem(0)).getName());

        ImageView heart = restaurant.findViewById(R.id.ic_favorite);
        heart.performClick();
        // The drawable's resource id shows the heart's state. Each tap sends a request, and the
        // server's is_pinned goes from 1 to 0 in step with it.
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_on));
        assertEquals(1, request("GET", "/api/restaurant/111", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
        heart.performClick();
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_off));
        assertEquals(0, request("GET", "/api/restaurant/111", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
    }

    @Test
    public void restaurantFromSearchUnpinsWhatItsHeartShowsAndSendsOnlyOnceLoaded() throws Exception {
        User user = signUp("ana.busca.gastro@example.com", 1);
        startApp();
        // Id 999 is unknown to the server, so the screen shows its not-found state. The
        // send-to-friend and share buttons then start nothing.
        InternalActivityGastronomy gone = Robolectric.buildActivity(InternalActivityGastronomy.class,
                new Intent().putExtra("extras", restaurant(999, "Cantina antiga"))).setup().get();
        assertTrue(settle(() -> notFoundShown(gone)));
        shadowOf(gone).clearNextStartedActivities();
        gone.findViewById(R.id.gastronomy_internal_send_to_friend).performClick();
        gone.findViewById(R.id.gastronomy_internal_share).performClick();
        assertNull(shadowOf(gone).getNextStartedActivity());

        // The restaurant is pinned on the server before the screen opens. The Gastronomy passed
        // carries only id, name and logo, so the heart can start on only from what the server
        // returns.
        pinBrand(user, 111);
        InternalActivityGastronomy restaurant = Robolectric.buildActivity(InternalActivityGastronomy.class,
                new Intent().putExtra("extras", restaurant(111, "Cantina Nonna"))).setup().get();
        ImageView heart = restaurant.findViewById(R.id.ic_favorite);
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_on));
        heart.performClick();
        assertTrue(settle(() -> shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_off));
        assertEquals(0, request("GET", "/api/restaurant/111", null, user.getAuth_token()).getAsJsonObject().get("is_pinned").getAsInt());
    }

    /** A restaurant as a search result hands it to its screen: id, name and logo only. */
    static Gastronomy restaurant(int id, String name) {
        // The empty logo keeps image loading out of these screens.
        Gastronomy restaurant = new Gastronomy();
        restaurant.setId(id);
        restaurant.setName(name);
        restaurant.setLogo("");
        return restaurant;
    }

    @Test
    public void filtersBySegmentAndName() throws Exception {
        signUp("ana.segmento@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(2);
        assertTrue(settle(() -> home.findViewById(R.id.list_gastronomy) != null));
        ExpandableListView list = home.findViewById(R.id.list_gastronomy);
        assertTrue(settle(() -> list.getExpandableListAdapter() != null));

        home.findViewById(R.id.edt_filter).performClick();
        pick("Italiana");
        // The Italiana segment holds only Cantina Nonna.
        assertEquals(List.of("Cantina Nonna"), names(list.getExpandableListAdapter()));
        ((TextView) home.findViewById(R.id.edt_input_search)).setText("sushi");
        // The search text "sushi" stays in force across segment picks. Japonesa matches Sushi
        // Ilha, and Italiana then matches nothing.
        home.findViewById(R.id.edt_filter).performClick();
        pick("Japonesa");
        assertEquals(List.of("Sushi Ilha"), names(list.getExpandableListAdapter()));
        home.findViewById(R.id.edt_filter).performClick();
        pick("Italiana");
        assertEquals(List.of(), names(list.getExpandableListAdapter()));
        // Emptying the search box shows the whole segment again.
        ((TextView) home.findViewById(R.id.edt_input_search)).setText("");
        // Clearing the search box brings back the whole selected segment.
        assertEquals(List.of("Cantina Nonna"), names(list.getExpandableListAdapter()));
    }

    /** A session the server no longer knows, outside HomeActivity: the 403 leaves the list empty. */
    @Test
    public void expiredTokenOutsideHomeListsNothing() throws Exception {
        User user = signUp("ana.gastro.403@example.com", 1);
        // An unknown token makes the server answer 403. Running AsyncTasks inline makes the
        // request finish within the test thread.
        Constants.TOKEN_USER = "expirado";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // hosted places the fragment in a bare FragmentActivity rather than HomeActivity.
        FragmentActivity host = hosted(new GastronomyFragment(), user.getShopping()).get();
        assertTrue(settle(StoresTest::loaded));
        assertNull(((ExpandableListView) host.findViewById(R.id.list_gastronomy)).getExpandableListAdapter());
    }

    @Test
    public void aRecycledRowShowsNoBadgeOrLogoOfTheEarlierRestaurant() throws Exception {
        // Burger Mar has events and a logo URL, while Café Grão has neither. A row reused for the
        // café must drop both.
        Gastronomy burger = new Gson().fromJson("{\"name\":\"Burger Mar\",\"events\":2,\"segments\":[{\"name\":\"Lanches\"}],"
                + "\"logo\":\"" + mallApi.getBaseUrl() + "/img/lista-gastronomia.png\"}", Gastronomy.class);
        Gastronomy cafe = new Gson().fromJson("{\"name\":\"Café Grão\",\"segments\":[{\"name\":\"Cafés\"}],\"logo\":\"\"}", Gastronomy.class);
        StoresTest.assertSecondChildShownRightInFirstChildsRow(new SearchGastronomyAdapter(RuntimeEnvironment.getApplication(),
                List.of("B"), new HashMap<>(Map.of("B", Arrays.asList(burger, cafe)))));
    }

    /** The slides of the carousel: steps through it until it comes back to the first. */
    private static int slides(SliderLayout slider) {
        // Counts by stepping forward until the carousel wraps back to slide 0. With two slides,
        // the first move reaches 1 with count 1, and the second returns to 0 with count 2. The cap
        // of 100 ends the loop if the carousel never wraps.
        slider.setCurrentPosition(0, false);
        int count = 0;
        do {
            slider.moveNextPosition(false);
            count++;
        } while (slider.getCurrentPosition() != 0 && count < 100);
        return count;
    }
}
