/*
 * Drives the profile screen under Robolectric against the test server that the base class signs up
 * to. Each test signs a user up for a mall, starts the app and builds ProfileActivity. It then
 * waits for the server data to fill the form and saves through the menu's next item. The checks
 * read the saved result from three places: the DataManager store, GlobalVar and a GET of the
 * customer route. The first test ends by signing out from the home screen, and the other two cover
 * the launcher path and a save sent with an unknown token.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile, opened as the parking screen opens it (no extras) once the app has started: the
 * form filled from the server, saved, the stored user updated with the CPF; then the drawer's
 * sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends SignedUpTestBase {

    @Test
    public void editsProfileThenSignsOut() throws Exception {
        User user = signUp("ana.perfil@example.com", 1);
        HomeActivity home = startApp();
        // Built with no extras, as the parking screen opens it; the launcher path, with an origin
        // extra, is the second test.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(home, ProfileActivity.class)).setup().get();
        EditText name = profile.findViewById(R.id.edt_name);
        // The fields are filled from the server's reply rather than at creation, so the name is
        // awaited through settle before the other fields are read.
        assertTrue(settle(() -> name.getText().toString().equals("Ana Lima")));
        assertEquals("ana.perfil@example.com", ((EditText) profile.findViewById(R.id.edt_email)).getText().toString());
        assertEquals("20/05/1990", ((EditText) profile.findViewById(R.id.edt_birthday)).getText().toString());

        name.setText("Ana Lima Souza");
        ((EditText) profile.findViewById(R.id.edt_cpf)).setText("111.444.777-35");
        // The menu's next item is the save; its result arrives later, hence the settle on the
        // stored name below.
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        // A fresh DataManager reads what the activity stored, so these checks see the saved record
        // rather than the screen's own fields.
        DataManager data = new DataManager(RuntimeEnvironment.getApplication());
        assertTrue(settle(() -> "Ana Lima Souza".equals(data.getUser().getName())));
        assertEquals("111.444.777-35", data.getUser().getDocument());
        // The in-memory user in GlobalVar must carry the new CPF too, not only the stored one.
        assertEquals("111.444.777-35", GlobalVar.getUser().getDocument());
        // Saving the profile keeps the user's mall, here mall 1, the one chosen at sign-up.
        assertEquals(1, data.getUser().getShopping().getId());
        // The server's copy, read with the user's own token, must hold the same name and CPF.
        JsonObject server = request("GET", "/api/customer/", null, user.getAuth_token()).getAsJsonObject();
        assertEquals("Ana Lima Souza", server.get("name").getAsString());
        assertEquals("111.444.777-35", server.get("document").getAsString());

        // Sign-out must open MainActivity and clear both the stored user and the token.
        home.singOutUser();
        assertEquals(MainActivity.class.getName(), started(home, MainActivity.class).getComponent().getClassName());
        assertNull(data.getUser());
        assertNull(Constants.TOKEN_USER);
    }

    @Test
    public void saveFromTheLauncherOpensHomeOnlyOnceTheServerTookIt() throws Exception {
        User user = signUp("ana.nova@example.com", 1);
        // Records the license term contract for this user on the server before the app starts.
        request("GET", "/api/customer/saveContract/" + user.getId() + "/" + Constants.LICENSE_TERM_ID, null, user.getAuth_token());
        HomeActivity home = startApp();
        // The origin extra names MainActivity and the mall is passed on as "extras", as the
        // launcher does; on this path a saved profile opens HomeActivity with that mall.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(home, ProfileActivity.class)
                .putExtra("origin", MainActivity.class.getSimpleName()).putExtra("extras", home.getIntent().getSerializableExtra("extras")))
                .setup().get();
        EditText email = profile.findViewById(R.id.edt_email);
        assertTrue(settle(() -> email.getText().toString().equals("ana.nova@example.com")));
        ((EditText) profile.findViewById(R.id.edt_cpf)).setText("111.444.777-35");

        // the seed's customer's e-mail: refused, and the profile stays with the message
        email.setText("maria@example.com");
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        // The server refuses the e-mail: the alert shows the error_email text and no screen is
        // started.
        assertTrue(settle(() -> SignUpTest.alertShows(profile.getString(R.string.error_email))));
        assertNull(shadowOf(profile).getNextStartedActivity());

        email.setText("ana.nova2@example.com");
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        // peekNextStartedActivity leaves the intent queued, so started can still take it on the
        // next line.
        assertTrue(settle(() -> shadowOf(profile).peekNextStartedActivity() != null));
        // The home screen receives the mall as a Shopping with id 1, the one chosen at sign-up.
        assertEquals(1, ((Shopping) started(profile, HomeActivity.class).getSerializableExtra("extras")).getId());
        assertEquals("ana.nova2@example.com", new DataManager(RuntimeEnvironment.getApplication()).getUser().getEmail());
    }

    @Test
    public void saveRefusedForAnExpiredSessionSaysSo() throws Exception {
        signUp("ana.expira@example.com", 1);
        HomeActivity home = startApp();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(home, ProfileActivity.class)).setup().get();
        EditText name = profile.findViewById(R.id.edt_name);
        assertTrue(settle(() -> name.getText().toString().equals("Ana Lima")));
        ((EditText) profile.findViewById(R.id.edt_cpf)).setText("111.444.777-35");

        // With a token the server does not know, the save fails and the screen shows the
        // erro_ws_not_found message.
        Constants.TOKEN_USER = "token-expirado";
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        assertTrue(settle(() -> SignUpTest.alertShows(profile.getString(R.string.erro_ws_not_found))));
    }
}
