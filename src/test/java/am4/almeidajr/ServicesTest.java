/*
 * Opens the "Serviços" drawer item on the home screen and checks that three services are listed,
 * that the name filter ignores case and resets when cleared, and that a tapped row opens
 * InternalActivityService with the service's name and text. The second test hosts ServicesFragment
 * alone with a token the server rejects, then types into the search to confirm the list stays
 * empty.
 */
package am4.almeidajr;

import static am4.almeidajr.StoresTest.hosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fragment.ServicesFragment;
import am4.almeidajr.internals.InternalActivityService;
import am4.almeidajr.model.Service;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Constants;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drawer "Serviços": the list, a search by name, a service opened. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends SignedUpTestBase {

    @Test
    public void searchesAndOpensService() throws Exception {
        signUp("ana.servicos@example.com", 1);
        HomeActivity home = startApp();
        // Drawer position 4 is the services entry; its fragment view attaches later, hence the
        // settle.
        home.onNavigationDrawerItemSelected(4);
        assertTrue(settle(() -> home.findViewById(R.id.list_services) != null));
        ListView list = home.findViewById(R.id.list_services);
        assertTrue(settle(() -> list.getAdapter() != null));
        assertEquals(3, list.getAdapter().getCount());

        TextView search = home.findViewById(R.id.edt_input_search);
        // "FRAL" matches "Fraldário", so filtering ignores case.
        search.setText("FRAL");
        assertTrue(settle(() -> list.getAdapter().getCount() == 1));
        assertEquals("Fraldário", ((Service) list.getAdapter().getItem(0)).getName());
        search.setText("");
        // Clearing the text brings back all three services at once, without waiting.
        assertEquals(3, list.getAdapter().getCount());
        search.setText("carrinho");
        assertTrue(settle(() -> list.getAdapter().getCount() == 1));

        // A ListView has no child rows until it is measured and laid out; the 480x2000 box gives
        // room for the row, and idling the main looper runs pending layout work so getChildAt(0)
        // exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).performClick();
        InternalActivityService service = Robolectric.buildActivity(InternalActivityService.class,
                started(home, InternalActivityService.class)).setup().get();
        assertEquals("Carrinho de bebê", ((TextView) service.findViewById(R.id.txt_internal_service_name)).getText().toString());
        assertEquals("Empréstimo gratuito no balcão de informações.",
                ((TextView) service.findViewById(R.id.txt_content)).getText().toString());
    }

    /** A session the server no longer knows, outside HomeActivity: the 403 ends quietly; typing finds nothing. */
    @Test
    public void expiredTokenOutsideHomeThenSearchListsNothing() throws Exception {
        Shopping mall = signUp("ana.servicos.403@example.com", 1).getShopping();
        // The server does not know this token, so the services request is refused with 403 while
        // the mall stays valid.
        Constants.TOKEN_USER = "expirado";
        FragmentActivity host = hosted(new ServicesFragment(), mall).get();
        // settle waits until StoresTest reports loading is done, even though the load failed.
        assertTrue(settle(StoresTest::loaded));
        TextView search = host.findViewById(R.id.edt_input_search);
        search.setText("fral");
        // Typing and then clearing the search runs the filter over an empty list; the count must
        // stay 0 and nothing must fail.
        search.setText("");
        assertEquals(0, ((ListView) host.findViewById(R.id.list_services)).getAdapter().getCount());
    }
}
