/*
 * Robolectric tests for changing the mall. The first test taps the home button, which starts
 * ShoppingSelectActivity in editing mode and finishes home. It picks the fifth row, then checks
 * that mall 5 is stored on the device, on the server and in Constants.SHOPPING once a new home
 * screen is built. The second test feeds the select screen a two-mall list, one mall without
 * coordinates. It then simulates a location fix and expects both malls to remain.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's change-of-mall button, the mall list in editing mode, a tap, home with the new mall. */
@RunWith(RobolectricTestRunner.class)
public class ChangeMallTest extends SignedUpTestBase {

    @Test
    public void changesMallFromHomeScreen() throws Exception {
        User user = signUp("ana.mall@example.com", 1);
        HomeActivity home = startApp();
        home.findViewById(R.id.btn_shoppings).performClick();
        Intent edit = started(home, ShoppingSelectActivity.class);
        assertTrue(edit.getBooleanExtra("isEditing", false));
        // Home finishes itself when it hands off to the mall list.
        assertTrue(home.isFinishing());

        ShoppingSelectActivity select = Robolectric.buildActivity(ShoppingSelectActivity.class, edit).setup().get();
        ListView list = select.findViewById(R.id.list_shopping);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));
        // Position 4 is the fifth of the six rows. The asserts below expect that mall to have id
        // 5.
        shadowOf(list).performItemClick(4);
        assertTrue(settle(select::isFinishing));

        Intent back = started(select, HomeActivity.class);
        assertEquals(5, ((Shopping) back.getSerializableExtra("extras")).getId());
        // The choice is checked in three places: the locally stored user, the server's customer
        // record and, after the new home screen starts, the static Constants.SHOPPING.
        assertEquals(5, new DataManager(RuntimeEnvironment.getApplication()).getUser().getShopping().getId());
        assertEquals(5, request("GET", "/api/customer/", null, user.getAuth_token())
                .getAsJsonObject().getAsJsonObject("shopping").get("id").getAsInt());
        HomeActivity newHome = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        assertEquals(5, Constants.SHOPPING.getId());
        assertFalse(newHome.isFinishing());
    }

    @Test
    public void locationFixWithAMallWithoutCoordinatesKeepsTheList() throws Exception {
        signUp("ana.local@example.com", 1);
        HomeActivity home = startApp();
        home.findViewById(R.id.btn_shoppings).performClick();
        ShoppingSelectActivity select = Robolectric.buildActivity(ShoppingSelectActivity.class,
                started(home, ShoppingSelectActivity.class)).setup().get();
        ListView list = select.findViewById(R.id.list_shopping);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));

        // The device now has a location, and the server's list has a new mall without coordinates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Together with the permission granted above, an enabled network provider lets the
        // activity receive the simulated fix.
        LocationManager locations = (LocationManager) select.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // processFinish is called directly with the "shopping" tag, replacing the server's list
        // with two malls. Mall 7 has no latitude or longitude.
        select.processFinish(new JSONObject("{\"shoppings\":[{\"id\":1,\"name\":\"Shopping Mar Azul\","
                + "\"latitude\":\"-27.5946\",\"longitude\":\"-48.5477\"},{\"id\":7,\"name\":\"Shopping Novo\"}]}"), "shopping");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-27.6);
        fix.setLongitude(-48.55);
        try {
            shadowOf(locations).simulateLocation(fix);
            assertTrue(settle(() -> Constants.LOCATION_ACTIVE));
            // Still 2 after the location is handled, so the mall without coordinates is kept
            // rather than dropped.
            assertEquals(2, list.getAdapter().getCount());
        } finally {
            // LOCATION_ACTIVE is static, so it is reset in finally; otherwise a failure here would
            // leave it set for later tests.
            Constants.LOCATION_ACTIVE = false;
        }
    }
}
