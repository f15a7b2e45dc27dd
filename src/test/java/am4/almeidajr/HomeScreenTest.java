/*
 * Starts the app as a signed-up user of mall 1 against the local replacement and checks the home
 * screen end to end. The first test covers the name, the mall page in the web view, the hours and
 * day, the logo and profile photo, then the terms screen, the push registration and a metrics
 * event sent to the server. The second test stores a token the server rejects and expects a full
 * sign-out back to MainActivity.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.SharedPreferencesOperations;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen of a signed-up user, from the app's start against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends SignedUpTestBase {

    @Test
    public void showsUserMallAndSendsTokenAndMetrics() throws Exception {
        User signed = signUp("ana.home@example.com", 1);
        // a photo as a social sign-in stores it, and a push token as the FCM service saves it
        JsonObject json = new Gson().toJsonTree(signed).getAsJsonObject();
        // The stored user is rewritten through its JSON form, since only the photo URL changes;
        // insertUser then stores this copy before the app starts.
        json.addProperty("url_image", "http://localhost:8090/img/user.png");
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(new Gson().fromJson(json, User.class));
        SharedPreferencesOperations.saveOnPrefs("push", "token-do-aparelho");

        HomeActivity home = startApp();
        assertEquals("Ana Lima", ((TextView) home.findViewById(R.id.txt_name_user)).getText().toString());
        assertEquals("http://www.mall-one.example/acontece", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());

        TextView hours = home.findViewById(R.id.tv_hour_open);
        assertTrue(settle(() -> hours.getText().toString().contains("h às ")));
        // The day label uses the default locale's short weekday, so on a Monday in an English
        // locale the expected text is Aberto Hoje (Mon).
        assertEquals("Aberto Hoje (" + new SimpleDateFormat("EEE").format(new Date()) + ")",
                ((TextView) home.findViewById(R.id.tv_day_open)).getText().toString());
        ImageView logo = home.findViewById(R.id.txt_home_shopping_name);
        assertTrue(settle(() -> logo.getDrawable() instanceof BitmapDrawable));
        // the downloaded photo (64 px, the placeholder resource is 96 px), rounded
        ImageView photo = home.findViewById(R.id.img_profile);
        assertTrue(settle(() -> {
            Drawable d = photo.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
        }));

        // the contract not yet accepted: the welcome and the terms
        assertTrue(settle(() -> shadowOf(home).peekNextStartedActivity() != null));
        started(home, LicenseTermActivity.class);

        // Push registration is asynchronous, so the test waits until the replacement has recorded
        // it for this user id before reading it.
        assertTrue(settle(() -> mallApi.pushInfoOf(signed.getId()) != null));
        JsonObject push = mallApi.pushInfoOf(signed.getId());
        assertEquals("token-do-aparelho", push.get("deviceToken").getAsString());
        assertEquals("1", push.get("shoppingId").getAsString());
        // Waits for a measurement with event 2 whose customer_id is this user's id as a string.
        assertTrue(settle(() -> mallApi.measurements().stream().anyMatch(m ->
                m.get("event").getAsString().equals("2") && m.get("customer_id").getAsString().equals(String.valueOf(signed.getId())))));
    }

    /** A stored user whose token the server no longer knows: the home screen's 403 signs out to the start. */
    @Test
    public void forbiddenReplySignsOutToMainActivity() throws Exception {
        User signed = signUp("ana.403@example.com", 1);
        JsonObject json = new Gson().toJsonTree(signed).getAsJsonObject();
        // Only the token changes; the rest of the user stays valid, so the 403 reply is the one
        // thing that triggers the sign-out.
        json.addProperty("auth_token", "token-vencido");
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(new Gson().fromJson(json, User.class));

        HomeActivity home = startApp();
        assertTrue(settle(home::isFinishing));
        Intent main = started(home, MainActivity.class);
        // Equality, not a bit test: the intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertNull(new DataManager(RuntimeEnvironment.getApplication()).getUser());
        assertNull(Constants.TOKEN_USER);
    }
}
