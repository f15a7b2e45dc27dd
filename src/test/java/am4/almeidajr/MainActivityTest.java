/*
 * Covers MainActivity's launch branch, which depends on whether a user is stored. Without one, the
 * activity stays open and its two buttons start RegisterActivity and ShoppingSelectActivity. With
 * one, it starts HomeActivity for that user's mall, sets the token and finishes. The second test
 * then builds that HomeActivity from the recorded intent and lets its requests fail against a port
 * with nothing listening.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fragment.HomeShoppingFragment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher: its two choices without a stored user, straight to the user's mall with one; and
 * HomeActivity then starting with the mall API not answering (nothing on localhost:8090).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // The class extends no server base, so it resets the static token and mall itself; statics
        // would otherwise carry over between tests in the same process.
        Constants.TOKEN_USER = null;
        Constants.SHOPPING = null;
    }

    @Test
    public void withoutStoredUserShowsChoicesThatOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_guest).performClick();
        Intent guest = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShoppingSelectActivity.class.getName(), guest.getComponent().getClassName());
        // The guest path opens the mall picker in editing mode with no mall passed.
        assertTrue(guest.getBooleanExtra("isEditing", false));
        assertNull(guest.getSerializableExtra("extras"));
    }

    @Test
    public void storedUserOpensHomeWithItsMall() throws InterruptedException {
        Shopping shopping = new Gson().fromJson("{\"id\":3,\"name\":\"Shopping Norte\"}", Shopping.class);
        // A user with token tok-42 attached to mall 3, stored before MainActivity starts so its
        // launch branch finds it.
        User user = new Gson().fromJson("{\"id\":42,\"name\":\"Maria Souza\",\"auth_token\":\"tok-42\"}", User.class);
        user.setShopping(shopping);
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(user);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(3, ((Shopping) home.getSerializableExtra("extras")).getId());
        assertEquals("tok-42", Constants.TOKEN_USER);
        assertTrue(activity.isFinishing());

        // Home shows the drawer's first screen for the mall; its requests then fail (no server)
        // and the failures are delivered here, handled by the screen's own code.
        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertTrue(homeActivity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeShoppingFragment);
        // Starting HomeActivity has set the shared mall to the one in its extra.
        assertEquals(3, Constants.SHOPPING.getId());
        // Ten rounds of idle plus a 100 ms sleep give the failing requests time to call back on
        // the main looper; the test passes if their handling throws nothing.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
