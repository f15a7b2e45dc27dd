/*
 * Follows a new customer from sign-up through the mall list and the interests screen into
 * HomeActivity, and a stored customer from the profile through editing her interests, checking
 * what the server and the local DataManager then hold. The helpers chain: signUpToMallList submits
 * RegisterActivity and builds the mall list from the intent it started, chooseMall taps a mall by
 * name, box waits for the checkbox whose view id is an interest id, and finish taps the next menu
 * item and advances the main looper's clock until HomeActivity starts. The last test checks that
 * BrandAdapter resets selection and logo when a cell is rebound to another brand.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.adapter.BrandAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Stores;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.parse.ParseInstallation;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After the sign-up: the home mall (ShoppingSelectActivity as RegisterActivity starts it), the
 * interests (InterestsActivity as the mall list starts it), and the interests edited from the
 * profile (EditInterestActivity), against the mall API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends MallApiTestBase {

    /** Signs up from the launcher and returns the mall list RegisterActivity opens. */
    private static ShoppingSelectActivity signUpToMallList(String email) throws Exception {
        // The arguments are name, email, birth date, the password twice and an empty last field.
        RegisterActivity register = SignUpTest.openRegister();
        SignUpTest.submit(register, "Ana Lima", email, "20051990", "segredo1", "segredo1", "");
        // The mall list starts only after the server answers the sign-up; peek leaves the intent
        // in place for getNextStartedActivity.
        assertTrue(settle(() -> shadowOf(register).peekNextStartedActivity() != null));
        return Robolectric.buildActivity(ShoppingSelectActivity.class, shadowOf(register).getNextStartedActivity())
                .setup().get();
    }

    /** Taps the mall list's row of the mall with this name and returns the screen it opens. */
    private static Intent chooseMall(ShoppingSelectActivity select, String name) throws Exception {
        // Only laid-out rows are searched, so the mall must be among the visible children; if no
        // row matches, the wait for a started activity fails.
        ListView list = select.findViewById(R.id.list_shopping);
        assertTrue(settle(() -> list.getChildCount() > 0));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((Shopping) list.getItemAtPosition(i)).getName())) {
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(settle(() -> shadowOf(select).peekNextStartedActivity() != null));
        return shadowOf(select).getNextStartedActivity();
    }

    /** The checkbox of each interest, by its id, once the screen has loaded them. */
    private static CheckBox box(InterestsActivity activity, int interestId) throws Exception {
        // An interest's checkbox has the interest id as its view id, and it exists only after the
        // interests have loaded.
        assertTrue(settle(() -> activity.findViewById(interestId) != null));
        return activity.findViewById(interestId);
    }

    /** Taps "Finalizar" and returns HomeActivity's intent, started after the 3 s message. */
    private static Intent finish(InterestsActivity activity) throws Exception {
        // EditInterestActivity is passed in as an InterestsActivity, so the same menu item and
        // delayed start serve both flows.
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        assertTrue(settle(() -> homeAfterDelay(activity)));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets the main looper's clock run on half a second (the reply, then the 3 s delay). */
    private static boolean homeAfterDelay(InterestsActivity activity) {
        // Each call advances the looper clock by 500 ms, so repeated polling lets the 3 s delay
        // run out after about six calls once the reply is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    private static JSONArray savedInterests(String token) throws Exception {
        // The server answers with an object whose "interests" array holds the saved interest ids
        // in order.
        return SignUpTest.get("https://api.mall.example/api/customer/preferences/interests", token).getJSONArray("interests");
    }

    @Test
    public void chosenMallIsSavedAndInterestsFollow() throws Exception {
        ShoppingSelectActivity select = signUpToMallList("ana.mall@mail.example.com");
        // Shopping Jardim is the mall with id 2, as both the stored user and the server show
        // below.
        Intent next = chooseMall(select, "Shopping Jardim");

        assertEquals(InterestsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ana.mall@mail.example.com", ((User) next.getSerializableExtra("extras")).getEmail());
        // Twenty rounds of idling and a real 100 ms sleep, about 2 s in all, give a duplicate
        // launch time to appear; none may.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNull("one tap, one interests screen", shadowOf(select).getNextStartedActivity());
        // The chosen mall is saved both in the local user record and on the server's customer
        // record.
        assertEquals(2, new DataManager(RuntimeEnvironment.getApplication()).getUser().getShopping().getId());
        assertEquals(2, SignUpTest.get("https://shoppings.example/api/customer/", Constants.TOKEN_USER)
                .getJSONObject("shopping").getInt("id"));
    }

    @Test
    public void tickedInterestsAreSavedAndHomeOpensWithTheMall() throws Exception {
        ShoppingSelectActivity select = signUpToMallList("ana.interesses@mail.example.com");
        Intent next = chooseMall(select, "Shopping Jardim");
        InterestsActivity interests = Robolectric.buildActivity(InterestsActivity.class, next).setup().get();

        // A new customer starts with no interest ticked; ticking 3 and 6 saves them as [3,6].
        assertFalse(box(interests, 1).isChecked());
        box(interests, 3).performClick();
        box(interests, 6).performClick();
        Intent home = finish(interests);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(2, ((Shopping) home.getSerializableExtra("extras")).getId());
        // The new customer's token is read from Constants.TOKEN_USER, where it was stored during
        // sign-up.
        assertEquals("[3,6]", savedInterests(Constants.TOKEN_USER).toString());
    }

    @Test
    public void interestsEditedFromTheProfileAreSaved() throws Exception {
        // The seed's customer, stored on the device: the launcher opens her mall's home.
        User maria = new Gson().fromJson("{\"id\":1,\"name\":\"Maria Teste\",\"email\":\"maria@example.com\","
                + "\"auth_token\":\"demo-token-maria\",\"shopping\":{\"id\":1,\"name\":\"Shopping Mar Azul\"}}", User.class);
        // Storing the customer locally is what MainActivity finds when it runs first.
        new DataManager(RuntimeEnvironment.getApplication()).insertUser(maria);
        // This device is subscribed to the push channels of her interests.
        ParseInstallation.getCurrentInstallation().put("channels", Arrays.asList("moda_feminina", "restaurantes"));
        Robolectric.buildActivity(MainActivity.class).setup();
        // ProfileActivity is built after MainActivity has run on the stored customer.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.btn_edit_interests).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditInterestActivity.class.getName(), edit.getComponent().getClassName());

        EditInterestActivity interests = Robolectric.buildActivity(EditInterestActivity.class, edit).setup().get();
        // Her saved interests, 1 and 4, come back ticked.
        assertTrue(box(interests, 1).isChecked());
        assertTrue(box(interests, 4).isChecked());
        assertFalse(box(interests, 7).isChecked());
        // Unticking 4 and ticking 7 changes the saved ids from 1 and 4 to [1,7], and the device's
        // push channels change along with them.
        box(interests, 4).performClick();
        box(interests, 7).performClick();
        Intent home = finish(interests);

        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // HomeActivity opens with the stored customer's mall, id 1.
        assertEquals(1, ((Shopping) home.getSerializableExtra("extras")).getId());
        assertEquals("[1,7]", savedInterests("demo-token-maria").toString());
        assertEquals(Arrays.asList("moda_feminina", "eventos"), ParseInstallation.getCurrentInstallation().getList("channels"));
    }

    @Test
    public void aRecycledBrandCellShowsTheBrandItNowHolds() throws Exception {
        // The chosen brand is marked selected and has a logo on the test server. The other brand
        // has an empty logo and no "selected" field.
        Stores chosen = new Gson().fromJson("{\"id\":101,\"name\":\"Atelier Bella\",\"selected\":true,\"logo\":\""
                + mallApi.getBaseUrl() + "/img/loja-101.png\"}", Stores.class);
        Stores other = new Gson().fromJson("{\"id\":102,\"name\":\"Bravo Sports\",\"logo\":\"\"}", Stores.class);
        BrandAdapter adapter = new BrandAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(chosen, other));
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        View cell = adapter.getView(0, null, grid);
        ImageView logo = cell.findViewById(R.id.img_brand);
        // The first brand's logo is awaited so that a stale image really is on the cell before it
        // is reused.
        assertTrue(settle(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.ic_placeholder));

        // the grid scrolls: the cell of the chosen brand now shows the other, unchosen and without a logo
        adapter.getView(1, cell, grid);
        // After rebinding, the selection overlay is hidden, the mark shows ic_plus and the logo
        // falls back to the placeholder.
        assertEquals(View.GONE, cell.findViewById(R.id.layer_brand_selected).getVisibility());
        assertEquals(R.drawable.ic_plus, shadowOf(((ImageView) cell.findViewById(R.id.img_brand_selected)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_placeholder, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
