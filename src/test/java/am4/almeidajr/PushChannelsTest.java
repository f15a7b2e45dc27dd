/*
 * Checks what the app writes to the Parse installation on the test server. That covers the mall id
 * from the home screen, the channels picked on the interests screen, and favourites from a store
 * and a restaurant screen. It also covers the mall saved after the profile's notification opt-out.
 * The installation is read back over the server's Parse routes by its objectId, and savedAs
 * compares a field's JSON text; settle waits because each save reaches the server later. Each test
 * first clears the installation on disk so it is saved anew for this server.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.internals.InternalActivityGastronomy;
import am4.almeidajr.internals.InternalActivityStore;
import am4.almeidajr.model.User;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Parse installation's mall and channels, set by the home screen's mall, the interests and the profile's
 * opt-out, are saved to the Parse routes of the replacement and read back there.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelsTest extends SignedUpTestBase {

    /** The installation as the server holds it, read back by its objectId. */
    private static JsonObject saved() {
        String id = ParseInstallation.getCurrentInstallation().getObjectId();
        // With no objectId the installation has not been saved yet; an empty object makes savedAs
        // report false and the wait goes on.
        if (id == null) return new JsonObject();
        try {
            JsonElement reply = request("GET", "/parse/classes/_Installation/" + id, null, null);
            return reply.isJsonObject() ? reply.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static boolean savedAs(String key, String value) {
        JsonObject installation = saved();
        // The field is compared as JSON text, so a string keeps its quotes: shopping_id 2 must be
        // given as "\"2\"".
        return installation.has(key) && value.equals(installation.get(key).toString());
    }

    /**
     * A device with no installation yet: the SDK keeps the last test's in memory, whose objectId this server does
     * not know, and on that 404 it saves it anew with the mall and channels it last saved there.
     */
    private static void newDevice() {
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(ParseInstallation.class,
                "getCurrentInstallationController"), "clearFromDisk");
    }

    @Test
    public void mallInterestsAndOptOutReachParseServer() throws Exception {
        User user = signUp("ana.canais@example.com", 2);
        newDevice();
        HomeActivity home = startApp();
        assertTrue("mall", settle(() -> savedAs("shopping_id", "\"2\"")));
        // The saved record must belong to this device's installation id.
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(),
                saved().get("installationId").getAsString());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(home, ProfileActivity.class)).setup().get();
        profile.findViewById(R.id.btn_edit_interests).performClick();
        EditInterestActivity interests = Robolectric.buildActivity(EditInterestActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        // The interest views appear only after loading, so the view with id 3 is awaited before
        // ids 3 and 6 are clicked.
        assertTrue(settle(() -> interests.findViewById(3) != null));
        interests.findViewById(3).performClick();
        interests.findViewById(6).performClick();
        shadowOf(interests).clickMenuItem(R.id.menu_next);
        // The two picks are saved as this channel array, in this order.
        assertTrue("channels", settle(() -> savedAs("channels", "[\"calcados\",\"cinema\"]")));

        // The name is awaited first, so the form holds the server's data when it is saved.
        assertTrue(settle(() -> ((android.widget.EditText) profile.findViewById(R.id.edt_name)).length() > 0));
        ((android.widget.EditText) profile.findViewById(R.id.edt_cpf)).setText("111.444.777-35");
        ((CheckBox) profile.findViewById(R.id.chk_accepted_all_notif)).setChecked(true);
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        // With the opt-out checked, the saved mall becomes "9999" instead of "2".
        assertTrue("opt-out", settle(() -> savedAs("shopping_id", "\"9999\"")));
        // The opt-out leaves the two interest channels in place.
        assertEquals(2, saved().getAsJsonArray("channels").size());
    }

    @Test
    public void favouriteStoreAndRestaurantFromSearchReachTheDevicesChannels() throws Exception {
        signUp("ana.favoritos@example.com", 1);
        newDevice();
        startApp();
        assertTrue("mall", settle(() -> savedAs("shopping_id", "\"1\"")));
        // A store screen opened directly from an intent carrying the store built by StoresTest,
        // with id 101.
        InternalActivityStore store = Robolectric.buildActivity(InternalActivityStore.class,
                new Intent().putExtra("extras", StoresTest.store(101, "Atelier Bella"))).setup().get();
        // The favourite icon is clicked only once it has a listener, so the click is not lost.
        assertTrue(settle(() -> store.findViewById(R.id.ic_favorite).hasOnClickListeners()));
        store.findViewById(R.id.ic_favorite).performClick();
        // String.valueOf turns a missing channels field into "null", so the check reads false
        // instead of throwing.
        assertTrue("store", settle(() -> String.valueOf(saved().get("channels")).contains("\"store_101\"")));

        InternalActivityGastronomy restaurant = Robolectric.buildActivity(InternalActivityGastronomy.class,
                new Intent().putExtra("extras", GastronomyTest.restaurant(111, "Cantina Nonna"))).setup().get();
        TextView name = restaurant.findViewById(R.id.txt_internal_gastronomy_name);
        assertTrue(settle(() -> name.getText().length() > 0));
        restaurant.findViewById(R.id.ic_favorite).performClick();
        // The restaurant favourite adds channel store_111, with the same store_ prefix a store
        // gets.
        assertTrue("restaurant", settle(() -> String.valueOf(saved().get("channels")).contains("\"store_111\"")));
    }
}
