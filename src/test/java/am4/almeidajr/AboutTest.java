/*
 * Robolectric tests for the about screen, opened at drawer position 8 from a signed-up home
 * screen. The first test checks the mall's texts, the slider caption and which social buttons
 * show. It then taps each action and reads back the intent the activity started. The second test
 * stops the mall API before opening the screen and expects no tap to start anything. Both depend
 * on settle to wait for asynchronous loading, and on Robolectric's queue of started activities,
 * which each tap consumes in turn.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.internals.InternalActivityContactForm;
import am4.almeidajr.model.Shopping;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drawer "Sobre": the mall's text, hours, contacts, pictures and social buttons; the buttons' intents. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends SignedUpTestBase {

    @Test
    public void showsMallAndHandsActionsOn() throws Exception {
        signUp("ana.sobre@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(8);
        // The fragment and its data load asynchronously. Waiting first for the view and then for
        // non-empty phone text shows that the mall's reply has been applied.
        assertTrue(settle(() -> home.findViewById(R.id.about_phone) != null));
        TextView phone = home.findViewById(R.id.about_phone);
        assertTrue(settle(() -> phone.getText().length() > 0));

        assertTrue(text(home, R.id.fragment_about_shopping_information).startsWith("O maior centro de compras da região"));
        assertEquals("Segunda a Sábado: 10h às 22h\nDomingo: 14h às 20h", text(home, R.id.about_shopping_business_time));
        assertTrue(text(home, R.id.about_food_court_business_time).startsWith("Segunda a Quinta: 11h às 22h\n"));
        assertEquals("(48) 3000-1001", phone.getText().toString());
        assertEquals("contato@mall-one.example", text(home, R.id.about_email));
        assertEquals("Avenida Beira-Mar, 1000 - Piso L1\nCentro - Florianópolis - SC\n88000-000", text(home, R.id.about_address));
        SliderLayout slider = home.findViewById(R.id.slider);
        // Jumps to the second slide without animation so that getCurrentSlider returns it at once.
        slider.setCurrentPosition(1, false);
        assertEquals("Praça central", slider.getCurrentSlider().getDescription());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_social_facebook).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_social_instagram).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_social_youtube).getVisibility());
        // Three of the five social buttons are visible. Twitter and Foursquare stay hidden for
        // this mall.
        assertEquals(View.GONE, home.findViewById(R.id.btn_social_twitter).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_social_foursquare).getVisibility());

        assertEquals("https://instagram.example/shoppingmarazul", tap(home, R.id.btn_social_instagram, Intent.ACTION_VIEW));
        assertEquals("http://www.mall-one.example", tap(home, R.id.about_site_link, Intent.ACTION_VIEW));
        // The email and phone URIs are decoded before comparing, so the check does not depend on
        // how characters such as spaces or parentheses were escaped in the URI.
        assertEquals("mailto:contato@mall-one.example", decoded(tap(home, R.id.about_email, Intent.ACTION_SENDTO)));
        assertEquals("tel:(48) 3000-1001", decoded(tap(home, R.id.about_phone, Intent.ACTION_DIAL)));
        // Only the latitude,longitude pair is checked, not the rest of the map URI.
        assertTrue(tap(home, R.id.about_location_button, Intent.ACTION_VIEW).contains("-27.5946,-48.5477"));
        home.findViewById(R.id.about_contact_button).performClick();
        // The contact form receives the whole Shopping under "extras". Id 1 is the mall used at
        // sign-up.
        assertEquals(1, ((Shopping) started(home, InternalActivityContactForm.class).getSerializableExtra("extras")).getId());
    }

    /** The mall's reply never came (server down): its contacts, site, map and the address do nothing. */
    @Test
    public void contactsWithoutTheMallsReplyDoNothing() throws Exception {
        signUp("ana.sobre.falha@example.com", 1);
        HomeActivity home = startApp();
        // The server is stopped after the home screen is up but before the about screen asks for
        // the mall, so only that request fails.
        mallApi.stop();
        home.onNavigationDrawerItemSelected(8);
        assertTrue(settle(() -> home.findViewById(R.id.about_email) != null && StoresTest.loaded()));
        // Drops intents queued earlier, so that the final assertNull sees only what the taps below
        // start.
        shadowOf(home).clearNextStartedActivities();
        for (int id : new int[] {R.id.about_email, R.id.about_phone, R.id.about_site_link, R.id.about_location_button,
                R.id.about_address}) {
            home.findViewById(id).performClick();
        }
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Taps the view; the data of the intent it starts, which must have this action. */
    private static String tap(HomeActivity home, int id, String action) {
        home.findViewById(id).performClick();
        // Takes the oldest queued started intent. This is the one the click just produced, because
        // each earlier one was already consumed.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent.getData().toString();
    }

    private static String decoded(String data) {
        // Uses Android's Uri.decode, which turns percent escapes back into plain characters.
        return android.net.Uri.decode(data);
    }
}
