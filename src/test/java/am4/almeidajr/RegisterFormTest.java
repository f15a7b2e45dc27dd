/*
 * Drives RegisterActivity's form directly, without going through the launcher, and checks which
 * field error each bad input produces. setUp removes the active network. submit fills all six
 * fields, taps the next menu item and returns the first error it finds, in field order.
 * assertPassed shows that a form got past every local check by finding the no-connection alert and
 * no started screen.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sign-up form's checks, in their order: required fields, equal passwords, e-mail, birthday,
 * CPF (only when filled). The device is offline, so a form that passes every check ends at the
 * "no connection" message instead of posting.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFormTest {

    /**
     * A single activity is shared by all submit calls within a test, so each call has to clear
     * whatever the previous call left behind.
     */
    private RegisterActivity register;

    @Before
    public void setUp() {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) register.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app's connectivity check fails, so a valid form stops
        // at the alert and sends nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Fills the form, taps "Próximo" and returns the error of the field that failed, or null. */
    private CharSequence submit(String name, String email, String birthday, String pass, String repeat, String cpf) {
        int[] ids = {R.id.edt_name, R.id.edt_email, R.id.edt_birthday, R.id.edt_new_pass, R.id.edt_repeat_pass, R.id.edt_cpf};
        String[] values = {name, email, birthday, pass, repeat, cpf};
        for (int i = 0; i < ids.length; i++) {
            TextView field = register.findViewById(ids[i]);
            // Errors are cleared before each fill; otherwise a stale error from an earlier submit
            // would be returned first.
            field.setError(null);
            field.setText(values[i]);
        }
        // Resetting the dialog record ties getLatestAlertDialog to this submit alone, which the
        // assertNull after the failing submits relies on.
        ShadowAlertDialog.reset();
        shadowOf(register).clickMenuItem(R.id.menu_next);
        // Fields are scanned in the order of ids, so only the first failing field's error is
        // returned, even if later fields also fail.
        for (int id : ids) {
            CharSequence error = ((TextView) register.findViewById(id)).getError();
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    /** Every check passed: the form went on to the connection check (and sent nothing). */
    private void assertPassed() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(register.getString(R.string.erro_internet_not_found), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void nameEmailBirthdayAndPasswordsAreRequiredGenderAndCpfAreNot() {
        assertEquals("Campo obrigatório", submit("", "ana@mail.example.com", "20051990", "segredo1", "segredo1", ""));
        // A single space counts as empty, so the e-mail must be trimmed before the required check.
        assertEquals("Campo obrigatório", submit("Ana", " ", "20051990", "segredo1", "segredo1", ""));
        assertEquals("Campo obrigatório", submit("Ana", "ana@mail.example.com", "", "segredo1", "segredo1", ""));
        assertEquals("Campo obrigatório", submit("Ana", "ana@mail.example.com", "20051990", "", "", ""));
        // An empty repeat password gives "Campo obrigatório" rather than the mismatch message, so
        // the required check runs before the equality check.
        assertEquals("Campo obrigatório", submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "", ""));
        // No alert shows that none of the five failing submits reached the connection check.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertNull(submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "segredo1", ""));
        assertPassed();
    }

    @Test
    public void passwordsMustBeEqual() {
        assertEquals("Certifique-se de digitar senhas idênticas.",
                submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "segredo2", ""));
        // "segredo1" and "Segredo1" differ only by case, so the comparison is case-sensitive.
        assertEquals("Certifique-se de digitar senhas idênticas.",
                submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "Segredo1", ""));
    }

    @Test
    public void emailMustHaveUserDomainAndSuffix() {
        // The four inputs are missing, in turn, the "@", the domain, the suffix after a dot, and
        // the user part.
        for (String email : new String[]{"ana.mail.example.com", "ana@", "ana@mail", "@mail.example.com"}) {
            assertEquals(email, "E-mail inválido.", submit("Ana", email, "20051990", "segredo1", "segredo1", ""));
        }
        // Dots and a hyphen in the user part, digits, and a two-level suffix such as ".com.br" are
        // all accepted.
        assertNull(submit("Ana", "ana.lima-2@mail.example.com.br", "20051990", "segredo1", "segredo1", ""));
        assertPassed();
    }

    @Test
    public void birthdayMustBeARealDate() {
        // The mask makes "20051990" read 20/05/1990; only whole, real dates pass.
        for (String date : new String[]{"31021990", "20131990", "00051990", "2005"}) {
            // 31021990 is 31 February, 20131990 has month 13, 00051990 has day 0, and 2005 is
            // incomplete; all four are rejected.
            assertEquals(date, "Data de nascimento inválida",
                    submit("Ana", "ana@mail.example.com", date, "segredo1", "segredo1", ""));
        }
        // 29/02/2000 is accepted because 2000 is a leap year, being divisible by 400.
        assertNull(submit("Ana", "ana@mail.example.com", "29022000", "segredo1", "segredo1", ""));
        // The field keeps the masked text, so the eight digits typed read back with slashes
        // inserted.
        assertEquals("29/02/2000", ((TextView) register.findViewById(R.id.edt_birthday)).getText().toString());
        assertPassed();
    }

    @Test
    public void cpfWhenFilledMustHaveItsCheckDigits() {
        // For 111.444.777, the weights 10..2 give a sum of 162, and 1620 mod 11 = 3, so the first
        // check digit is 3. Adding that 3 with weights 11..2 gives 204, and 2040 mod 11 = 5, so
        // the second check digit is 5. That makes 36 and 25 wrong. 111.111.111-11 has correct
        // digits but is rejected because every digit is the same, and ten digits or letters also
        // fail.
        for (String cpf : new String[]{"111.444.777-36", "111.444.777-25", "111.111.111-11", "1114447773", "abc"}) {
            assertEquals(cpf, "CPF inválido", submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "segredo1", cpf));
        }
        assertNull(submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "segredo1", "111.444.777-35"));
        assertPassed();
        // The unpunctuated 11-digit form passes as well, so formatting is optional.
        assertNull(submit("Ana", "ana@mail.example.com", "20051990", "segredo1", "segredo1", "52998224725"));
        assertPassed();
    }
}
