/*
 * Robolectric test of the contact form reached from the about screen. It waits for the loading
 * dialog that covers the subjects request, checks the name prefilled from the signed-up user, and
 * picks a subject from a five-item list. It then submits with CPF blank and expects a field error
 * and no new dialog. After filling the remaining fields it submits again, waits for the sending
 * dialog to close, and expects the server's status message and a cleared message field.
 */
package am4.almeidajr;

import static am4.almeidajr.StoresTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.internals.InternalActivityContactForm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** "Fale conosco" from the about screen: subjects from the server, the blank-field check, the message sent. */
@RunWith(RobolectricTestRunner.class)
public class ContactFormTest extends SignedUpTestBase {

    @Test
    public void sendsMessageAndShowsServerStatus() throws Exception {
        signUp("ana.contato@example.com", 1);
        HomeActivity home = startApp();
        home.onNavigationDrawerItemSelected(8);
        assertTrue(settle(() -> home.findViewById(R.id.about_contact_button) != null));
        home.findViewById(R.id.about_contact_button).performClick();
        InternalActivityContactForm form = Robolectric.buildActivity(InternalActivityContactForm.class,
                started(home, InternalActivityContactForm.class)).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The form fetches its subjects while this dialog shows. Waiting until it hides means the
        // list has arrived.
        assertTrue(settle(() -> !loading.isShowing()));
        assertEquals("Ana Lima", field(form, R.id.contact_form_edt_name).getText().toString());

        form.findViewById(R.id.contact_form_edt_subject).performClick();
        // Tapping the subject field opens a dialog whose list_item ListView holds the five
        // subjects.
        ListView subjects = ShadowDialog.getLatestDialog().findViewById(R.id.list_item);
        assertEquals(5, subjects.getAdapter().getCount());
        pick("Reclamação");
        assertEquals("Reclamação", field(form, R.id.contact_form_edt_subject).getText().toString());

        // The latest dialog is saved before submitting. If it is still the latest afterwards, no
        // sending dialog opened, so no request went out.
        Dialog last = ShadowDialog.getLatestDialog();
        shadowOf(form).clickMenuItem(R.id.menu_next);
        // CPF is the first blank required field checked here. Only its error text is asserted.
        assertEquals("Campo obrigatório", String.valueOf(field(form, R.id.contact_form_edt_cpf).getError()));
        assertSame("no request sent", last, ShadowDialog.getLatestDialog());

        field(form, R.id.contact_form_edt_cpf).setText("52998224725");
        field(form, R.id.contact_form_edt_birthday).setText("20051990");
        field(form, R.id.contact_form_edt_phone).setText("48999990000");
        field(form, R.id.contact_form_edt_address).setText("Rua das Palmeiras, 12");
        form.findViewById(R.id.contact_form_edt_sex).performClick();
        pick("Feminino");
        field(form, R.id.contact_form_edt_message).setText("Esqueci um guarda-chuva no cinema.");
        shadowOf(form).clickMenuItem(R.id.menu_next);
        // This is the dialog opened by the second submit, which is valid. Its closing marks the
        // end of the request.
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(settle(() -> !sending.isShowing()));
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mensagem enviada com sucesso!", shadowOf(status).getMessage().toString());
        // A successful send empties the message field but the assertions leave the other fields
        // unchecked.
        assertEquals("", field(form, R.id.contact_form_edt_message).getText().toString());
    }

    private static EditText field(InternalActivityContactForm form, int id) {
        return form.findViewById(id);
    }
}
