/*
 * Drives the guest path through the shared helpers: guestHome opens the home screen for a mall
 * picked without signing in, and each test then checks what a guest sees. The first test checks
 * the mall extra, the first screen, the opening hours and the guest name, and that no token or
 * stored user exists. The second test opens the parking screen from the drawer and expects the
 * login alert in its place.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fragment.HomeShoppingFragment;
import am4.almeidajr.fragment.ParkingFragment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Constants;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A guest: MainActivity, "Entrar como visitante", the mall list, a tap on a mall, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest extends SignedUpTestBase {

    @Test
    public void guestPicksMallAndGetsHomeScreen() throws Exception {
        HomeActivity home = guestHome(2);
        assertEquals("Shopping Praia", ((Shopping) home.getIntent().getSerializableExtra("extras")).getName());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeShoppingFragment);
        TextView hours = home.findViewById(R.id.tv_hour_open);
        // The hours come from the server, so settle keeps idling the main looper until the text
        // has the "h às " range form, or gives up.
        assertTrue(settle(() -> hours.getText().toString().contains("h às ")));
        assertEquals("Visitante", ((TextView) home.findViewById(R.id.txt_name_user)).getText().toString());
        assertNull(Constants.TOKEN_USER);
        assertNull(new DataManager(RuntimeEnvironment.getApplication()).getUser());
    }

    @Test
    public void guestInMallOneGetsLoginAlertAtParking() throws Exception {
        HomeActivity home = guestHome(0);
        assertEquals(1, ((Shopping) home.getIntent().getSerializableExtra("extras")).getId());

        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Clearing first lets the final check see only what the drawer tap starts.
        shadowOf(home).clearNextStartedActivities();
        // Drawer position 5 is the parking screen, the same position HomeHubTest's table expects.
        shadowOf(drawer).performItemClick(5);
        assertTrue(settle(() -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ParkingFragment));
        ParkingFragment parking = (ParkingFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // Without list_pictures, the fragment has inflated its unavailable layout rather than the
        // parking content.
        assertNull("the unavailable layout", parking.getView().findViewById(R.id.list_pictures));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.login_required), shadowOf(alert).getMessage().toString());
        assertNull("no parking screen", shadowOf(home).getNextStartedActivity());
    }
}
