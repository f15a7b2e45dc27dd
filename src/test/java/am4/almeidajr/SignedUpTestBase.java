package am4.almeidajr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Tools;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A user signed up the way the app does it (POST customer, then PUT of the chosen mall) and stored
 * with its mall; the app then started from MainActivity, which opens HomeActivity.
 */
public abstract class SignedUpTestBase extends MallApiTestBase {

    /** Signs up a customer on the replacement, chooses the mall and stores the user as the app does. */
    protected User signUp(String email, int shoppingId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("name", "Ana Lima");
        body.addProperty("email", email);
        body.addProperty("gender", "Feminino");
        body.addProperty("birthday", "20/05/1990");
        body.addProperty("document", "");
        body.addProperty("password", Tools.criptografar("123456"));
        body.addProperty("newsletter", "0");
        body.addProperty("origin", "app");
        User user = new Gson().fromJson(request("POST", "/api/customer/", body, null), User.class);

        JsonObject choice = new JsonObject();
        choice.addProperty("shopping_id", shoppingId);
        request("PUT", "/api/customer/preferences/shopping", choice, user.getAuth_token());
        for (JsonElement mall : request("GET", "/api/shoppings", null, user.getAuth_token())
                .getAsJsonObject().getAsJsonArray("shoppings")) {
            if (mall.getAsJsonObject().get("id").getAsInt() == shoppingId) {
                user.setShopping(new Gson().fromJson(mall, Shopping.class));
            }
        }
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(user);
        return user;
    }

    /** The app's start: MainActivity with the stored user opens HomeActivity with its extras. */
    protected HomeActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(HomeActivity.class, started(main, HomeActivity.class)).setup().get();
    }

    /** MainActivity, "Entrar como visitante", the mall list, a tap on the row, the home screen. */
    protected static HomeActivity guestHome(int row) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_guest).performClick();
        ShoppingSelectActivity select = Robolectric.buildActivity(ShoppingSelectActivity.class,
                started(main, ShoppingSelectActivity.class)).setup().get();
        ListView list = select.findViewById(R.id.list_shopping);
        assertTrue(settle(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6));
        shadowOf(list).performItemClick(row);
        return Robolectric.buildActivity(HomeActivity.class, started(select, HomeActivity.class)).setup().get();
    }

    /** A started intent for the screen; all started intents are taken off the queue. */
    protected static Intent started(Activity activity, Class<?> screen) {
        Intent found = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                found = i;
            }
        }
        assertNotNull(screen.getSimpleName() + " not started", found);
        return found;
    }

    /** A request to the replacement as the app makes it; the JSON reply. */
    protected static JsonElement request(String method, String path, JsonObject body, String token) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8090" + path).openConnection();
        http.setRequestMethod(method);
        if (token != null) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
