package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fragment.HomeShoppingFragment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Constants;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A guest: MainActivity, "Entrar como visitante", the mall list, a tap on a mall, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest extends SignedUpTestBase {

    @Test
    public void guestPicksMallAndGetsHomeScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_guest).performClick();
        ShoppingSelectActivity select = Robolectric.buildActivity(ShoppingSelectActivity.class,
                started(main, ShoppingSelectActivity.class)).setup().get();
        ListView list = select.findViewById(R.id.list_shopping);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));

        shadowOf(list).performItemClick(2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started(select, HomeActivity.class)).setup().get();
        assertEquals("Shopping Praia", ((Shopping) home.getIntent().getSerializableExtra("extras")).getName());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeShoppingFragment);
        TextView hours = home.findViewById(R.id.tv_hour_open);
        assertTrue(settle(() -> hours.getText().toString().contains("h às ")));
        assertEquals("Visitante", ((TextView) home.findViewById(R.id.txt_name_user)).getText().toString());
        assertNull(Constants.TOKEN_USER);
        assertNull(new DataManager(RuntimeEnvironment.getApplication()).getUser());
    }
}
