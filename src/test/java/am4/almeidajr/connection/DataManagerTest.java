/*
 * Round trip through DataManager: setUp parses a mall and a user from JSON shaped like the
 * server's, attaches the mall to the user and inserts them, and every read goes through a fresh
 * DataManager, so only what was stored can pass. One test reads the user back with its whole mall
 * and looks both up by id; the other signs the user out and expects all three lookups to come back
 * null.
 */
package am4.almeidajr.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local store of silent.db, used the way the screens use it: a user read from the sign-up reply,
 * a mall from the mall list, saved together, read back by new DataManagers, then signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Context context;

    @Before
    public void setUp() {
        // Robolectric's application context gives each test a fresh database, so the rows come
        // only from this setUp.
        context = RuntimeEnvironment.getApplication();

        Shopping shopping = new Gson().fromJson("{\"id\":3,\"name\":\"Shopping Norte\","
                + "\"shopping_picture\":\"https://img.example/norte.png\",\"logo\":\"https://img.example/norte-logo.png\","
                + "\"latitude\":\"-27.59\",\"longitude\":\"-48.54\"}", Shopping.class);
        User user = new Gson().fromJson("{\"id\":42,\"name\":\"Maria Souza\",\"email\":\"maria@mail.example\","
                + "\"gender\":\"f\",\"document\":\"123.456.789-09\",\"auth_token\":\"tok-42\","
                + "\"ignore_shopping_push\":true}", User.class);
        // The mall is attached before the insert, so insertUser gets it through the user alone.
        user.setShopping(shopping);

        // Every test starts with user 42 and mall 3 already stored.
        new DataManager(context).insertUser(user);
    }

    @Test
    public void storesUserWithItsShoppingAndReadsBoth() {
        // A new DataManager reads from storage, not from the instance that inserted.
        User user = new DataManager(context).getUser();

        assertNotNull(user);
        assertEquals(42, user.getId());
        assertEquals("Maria Souza", user.getName());
        assertEquals("tok-42", user.getAuth_token());
        assertEquals("123.456.789-09", user.getDocument());
        // ignore_shopping_push true in the JSON must survive the store and read.
        assertTrue(user.isIgnore_shopping_push());
        // The user's mall comes back whole, not only its id.
        assertEquals(3, user.getShopping().getId());
        assertEquals("Shopping Norte", user.getShopping().getName());
        assertEquals("https://img.example/norte.png", user.getShopping().getShopping_picture());

        DataManager dataManager = new DataManager(context);
        // getShopping takes no id and must still find mall 3, the only one stored.
        assertEquals("Shopping Norte", dataManager.getShopping().getName());
        assertEquals("https://img.example/norte-logo.png", dataManager.getShoppingById(3).getLogo());
        assertEquals("maria@mail.example", dataManager.getUserById(42).getEmail());
    }

    @Test
    public void signOutRemovesUserAndShopping() {
        DataManager dataManager = new DataManager(context);
        // Signs out with the user as read back from storage, as a screen would hold it.
        dataManager.logoutUser(dataManager.getUser());

        assertNull(new DataManager(context).getUser());
        assertNull(new DataManager(context).getUserById(42));
        // Sign-out takes the user's mall away too, not only the user row.
        assertNull(new DataManager(context).getShoppingById(3));
    }
}
