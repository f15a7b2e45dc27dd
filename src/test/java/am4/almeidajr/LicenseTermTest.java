/*
 * Drives the terms screen that the home screen's contract check opens for a new user. openTerms
 * starts the app, collects the started intents by class, then builds LicenseTermActivity from its
 * own intent. The tests accept, reject, or accept with no user stored, and read the contract state
 * back from the server through its checkContract endpoint.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's contract check opens the terms; accepting saves them, rejecting signs out. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTermTest extends SignedUpTestBase {

    /** The app's start; the home screen's check opens WelcomeActivity and the terms. */
    private LicenseTermActivity openTerms() throws Exception {
        HomeActivity home = startApp();
        Map<String, Intent> started = new HashMap<>();
        assertTrue(settle(() -> {
            // Drains every recorded intent on each round, keyed by class name, because
            // HomeActivity starts both WelcomeActivity and the terms and the wait must not depend
            // on their order.
            for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
                started.put(i.getComponent().getClassName(), i);
            }
            return started.containsKey(LicenseTermActivity.class.getName());
        }));
        assertTrue(started.containsKey(WelcomeActivity.class.getName()));
        return Robolectric.buildActivity(LicenseTermActivity.class,
                started.get(LicenseTermActivity.class.getName())).setup().get();
    }

    @Test
    public void acceptSavesTermsAndCloses() throws Exception {
        User user = signUp("ana.aceita@example.com", 2);
        String check = "/api/customer/checkContract/" + user.getId() + "/" + Constants.LICENSE_TERM_ID;
        // contrato_aceito is n for a fresh sign-up, so the later s can only come from the accept
        // tap.
        assertEquals("n", request("GET", check, null, user.getAuth_token()).getAsJsonObject().get("contrato_aceito").getAsString());

        LicenseTermActivity terms = openTerms();
        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(settle(terms::isFinishing));
        assertEquals("s", request("GET", check, null, user.getAuth_token()).getAsJsonObject().get("contrato_aceito").getAsString());
    }

    @Test
    public void rejectSignsOut() throws Exception {
        signUp("ana.recusa@example.com", 2);
        LicenseTermActivity terms = openTerms();
        terms.findViewById(R.id.btn_reject).performClick();

        Intent main = started(terms, MainActivity.class);
        // Rejecting sends the user to MainActivity flagged with token_fail and clears both the
        // stored user and the token.
        assertTrue(main.getBooleanExtra("token_fail", false));
        assertTrue(terms.isFinishing());
        assertNull(new DataManager(RuntimeEnvironment.getApplication()).getUser());
        assertNull(Constants.TOKEN_USER);
    }

    @Test
    public void acceptWithNoStoredUserGoesBackToSignIn() {
        // No signUp and no intent, so there is no stored user for the accept to save against; it
        // falls back the way a rejection does.
        LicenseTermActivity terms = Robolectric.buildActivity(LicenseTermActivity.class).setup().get();
        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(started(terms, MainActivity.class).getBooleanExtra("token_fail", false));
        assertTrue(terms.isFinishing());
    }
}
