package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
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
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(home, ProfileActivity.class)).setup().get();
        EditText name = profile.findViewById(R.id.edt_name);
        assertTrue(settle(() -> name.getText().toString().equals("Ana Lima")));
        assertEquals("ana.perfil@example.com", ((EditText) profile.findViewById(R.id.edt_email)).getText().toString());
        assertEquals("20/05/1990", ((EditText) profile.findViewById(R.id.edt_birthday)).getText().toString());

        name.setText("Ana Lima Souza");
        ((EditText) profile.findViewById(R.id.edt_cpf)).setText("111.444.777-35");
        shadowOf(profile).clickMenuItem(R.id.menu_next);
        DataManager data = new DataManager(RuntimeEnvironment.getApplication());
        assertTrue(settle(() -> "Ana Lima Souza".equals(data.getUser().getName())));
        assertEquals("111.444.777-35", data.getUser().getDocument());
        assertEquals("111.444.777-35", SyntheticGlobalVar.getUser().getDocument());
        assertEquals(1, data.getUser().getShopping().getId());
        JsonObject server = request("GET", "/api/customer/", null, user.getAuth_token()).getAsJsonObject();
        assertEquals("Ana Lima Souza", server.get("name").getAsString());
        assertEquals("111.444.777-35", server.get("document").getAsString());

        home.singOutUser();
        assertEquals(MainActivity.class.getName(), started(home, MainActivity.class).getComponent().getClassName());
        assertNull(data.getUser());
        assertNull(Constants.TOKEN_USER);
    }
}
