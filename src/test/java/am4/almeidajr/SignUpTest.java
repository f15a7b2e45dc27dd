/*
 * Signs up through the launcher's register button against the mock mall API. A success stores the
 * user and token and starts ShoppingSelectActivity, while a taken e-mail or CPF shows its alert
 * and stores nothing. The static helpers openRegister, submit, alertShows and get are
 * package-visible for reuse; get sends a request through the app's VolleyConnection and waits for
 * its callback.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up from the launcher's "Cadastre-se" against the mall API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends MallApiTestBase {

    /** MainActivity → "Cadastre-se" → RegisterActivity, as the launcher starts it. */
    static RegisterActivity openRegister() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_register).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // This fails unless the register button starts RegisterActivity specifically.
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent gives the screen the same extras the launcher passed.
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    /** Fills the form as a user types it and taps "Próximo". */
    static void submit(RegisterActivity register, String name, String email, String birthday, String pass,
                       String repeat, String cpf) {
        ((TextView) register.findViewById(R.id.edt_name)).setText(name);
        ((TextView) register.findViewById(R.id.edt_email)).setText(email);
        ((TextView) register.findViewById(R.id.edt_birthday)).setText(birthday);
        ((TextView) register.findViewById(R.id.edt_new_pass)).setText(pass);
        ((TextView) register.findViewById(R.id.edt_repeat_pass)).setText(repeat);
        ((TextView) register.findViewById(R.id.edt_cpf)).setText(cpf);
        // The menu tap runs the local checks and then posts the form, since the device is online
        // here.
        shadowOf(register).clickMenuItem(R.id.menu_next);
    }

    @Test
    public void signUpStoresUserAndGoesOnToMallList() throws Exception {
        RegisterActivity register = openRegister();
        submit(register, "Ana Lima", "ana.lima@mail.example.com", "20051990", "segredo1", "segredo1", "111.444.777-35");

        // peek leaves the intent in the queue so getNextStartedActivity can take it on the next
        // line.
        assertTrue(settle(() -> shadowOf(register).peekNextStartedActivity() != null));
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(ShoppingSelectActivity.class.getName(), next.getComponent().getClassName());
        User sent = (User) next.getSerializableExtra("extras");
        assertEquals("Ana Lima", sent.getName());

        User stored = new DataManager(RuntimeEnvironment.getApplication()).getUser();
        assertEquals(sent.getId(), stored.getId());
        assertNotNull(stored.getAuth_token());
        // The token is also copied into Constants.TOKEN_USER, which later requests such as get
        // below use.
        assertEquals(stored.getAuth_token(), Constants.TOKEN_USER);

        // The server now knows the customer by that token, with the CPF and birthday typed.
        JSONObject customer = get("https://shoppings.example/api/customer/", Constants.TOKEN_USER);
        assertEquals(sent.getId(), customer.getInt("id"));
        assertEquals("ana.lima@mail.example.com", customer.getString("email"));
        assertEquals("111.444.777-35", customer.getString("document"));
        // The form sends 20/05/1990 as a date, and the server may add a time part, so only the
        // start is compared.
        assertTrue(customer.getString("birthday").startsWith("1990-05-20"));
    }

    @Test
    public void takenEmailOrCpfShowsItsMessageAndStays() throws Exception {
        // The seed's customer has maria@example.com and CPF 529.982.247-25.
        RegisterActivity register = openRegister();
        // An empty CPF passes the local checks, so the rejection comes from the server because the
        // e-mail is taken.
        submit(register, "Outra Maria", "maria@example.com", "01011980", "segredo1", "segredo1", "");
        assertTrue(settle(() -> alertShows(register.getString(R.string.error_email))));

        // The same screen is submitted again with a new e-mail, so this time only the CPF is
        // taken.
        submit(register, "Outra Maria", "outra.maria@mail.example.com", "01011980", "segredo1", "segredo1", "529.982.247-25");
        assertTrue(settle(() -> alertShows(register.getString(R.string.error_cpf))));

        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(new DataManager(RuntimeEnvironment.getApplication()).getUser());
        // A failed sign-up leaves no stored user and no token.
        assertNull(Constants.TOKEN_USER);
    }

    static boolean alertShows(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert must exist, be showing and carry exactly the expected message; a dismissed
        // earlier alert does not count.
        return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
    }

    /** A second request to the server, through the app's own connection. */
    static JSONObject get(String url, String token) throws InterruptedException {
        // A one-element array lets the anonymous callback hand its reply back to this method.
        final JSONObject[] reply = new JSONObject[1];
        VolleyConnection connection = new VolleyConnection(RuntimeEnvironment.getApplication());
        // The delegate is set before connWs, since the reply is delivered to it.
        connection.delegate = new OnTaskCompleted() {
            @Override
            public void processFinish(JSONObject output, String tag) {
                reply[0] = output;
            }

            // Only object replies are expected here, so the array callback does nothing.
            @Override
            public void processFinish(JSONArray output, String tag) {
            }
        };
        connection.connWs(url, 0, null, token, null);
        // settle waits until the callback has filled the reply.
        assertTrue(settle(() -> reply[0] != null));
        return reply[0];
    }
}
