/*
 * Robolectric tests that drive the parking flows through the host app's real screens against local
 * HTTP servers. @Before clears the framework's static instance and starts the parking server, and
 * @After stops whichever server the field then holds. openHome and openParking cache the
 * HomeActivity in a field and walk drawer position 5 and the intervention screen; query, pay and
 * start are then chained to reach the pay and receipt screens. Robolectric only records started
 * activities, so start builds each next one from its intent and receiveResult hands results back
 * by hand. idle drains the main looper, and settle is used where a server reply must arrive first.
 */
package br.com.ralratro.frameworknepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.MainActivity;
import am4.almeidajr.MallApiTestBase;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fragment.OldParkingFragment;
import am4.almeidajr.fragment.ParkingFragment;
import am4.almeidajr.internals.InternalActivityParkingImageView;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.NavigationUtil;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import br.com.ralratro.frameworknepos.modelo.ParkingInfo;
import br.com.ralratro.frameworknepos.stub.ParkingApiServer;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The parking flows from the app's start: a signed-in user with a CPF (stored through DataManager),
 * MainActivity, HomeActivity, the drawer's position 5 (ParkingFragment), then the framework's
 * screens, against the mall API (8090) and the parking API (8091) replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingFlowsTest extends MallApiTestBase {

    private static final String CPF = "52998224725";

    private ParkingApiServer parkingApi;
    /**
     * JUnit builds a new test object for each test, so this is null when every test begins;
     * openHome fills it once and later calls in the same test reuse it.
     */
    private HomeActivity home;

    @Before
    public void startParkingApi() throws Exception {
        // Robolectric can reuse one class loader across tests, so a static set by an earlier test
        // may still hold its value; the framework's instance is nulled before each test.
        Field instance = MBFrameworkNEPOS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        parkingApi = ParkingApiServer.start(8091);
    }

    @After
    public void stopParkingApi() {
        parkingApi.stop();
    }

    @Test
    public void authoriseAddsTheUserThenLogsInOnTheNextVisit() throws Exception {
        EstacionamentoActivity first = openParking();
        // openParking has already taken the parking and intervention intents, so nothing else may
        // be queued; a further start would mean the flow opened a screen twice.
        assertNull("the parking screen opens once", nextStarted());
        // The fragment shown for drawer position 5 is the one registered as the framework's
        // listener.
        assertTrue(ParkingFragment.class.isInstance(MBFrameworkNEPOS.getInstance(home).getListener()));
        // The first session's token, kept to compare with the one the second visit gets.
        String primeiroToken = session(home);
        assertNotNull(primeiroToken);
        first.finish();

        // The user now exists on the server: the next visit logs in with the same CPF.
        openParking();
        assertNotNull(session(home));
        // The second visit also passes the intervention screen (openParking asserts it) and ends
        // with a token other than the first, so a new session was started instead of the first one
        // being kept.
        assertFalse(primeiroToken.equals(session(home)));
    }

    @Test
    public void failedAuthorisationIsToldToTheHostOnce() throws Exception {
        openHome();
        // The same path as openParking up to the intervention screen, done by hand so the server
        // can be stopped between building that screen and pressing Autorizar.
        home.onNavigationDrawerItemSelected(5);
        idle();
        start(EstacionamentoActivity.class);
        IntervencaoNEPOSActivity intervencao = Robolectric.buildActivity(IntervencaoNEPOSActivity.class,
                nextStarted()).setup().get();
        // Stopped after the intervention screen is built, so the request sent by Autorizar finds
        // no server.
        parkingApi.stop();
        click(intervencao, "Autorizar");
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        // Exactly one ERROR entry under the Nepos tag rather than at least one, so a failure
        // reported twice to the host would fail this count.
        assertEquals(1, ShadowLog.getLogsForTag("Nepos").stream().filter(log -> log.type == Log.ERROR).count());
        parkingApi = ParkingApiServer.start(8091);
    }

    @Test
    public void queryByTypedCodeShowsTheAmountOrTheServerMessage() throws Exception {
        EstacionamentoActivity parking = openParking();

        // An unknown code: the server's message comes back as a toast and no screen is started.
        query(parking, "999999");
        assertEquals("Ticket não encontrado", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        PagarTicketNEPOSActivity pay = query(parking, "100200300");
        assertEquals("R$ 12,50", text(pay, R.id.pagar_ticket_valor));
        assertEquals("Ticket 100200300", text(pay, R.id.pagar_ticket_numero));
    }

    @Test
    public void payByCardShowsTheReceiptTheServerReturned() throws Exception {
        EstacionamentoActivity parking = openParking();
        ReciboNEPOSActivity recibo = pay(query(parking, "100200300"));

        assertEquals("100200300", text(recibo, R.id.recibo_nepos_cartao));
        assertEquals("R$ 12,50", text(recibo, R.id.recibo_nepos_valor_pago));
        assertEquals("Estacionamento Shopping Mar Azul", text(recibo, R.id.recibo_nepos_nome_estabelecimento));
        // Only the form of the transaction id is checked: the text "TID: " followed by exactly 20
        // digits.
        assertTrue(text(recibo, R.id.recibo_nepos_tid).matches("TID: \\d{20}"));

        // the server holds the ticket as paid
        query(parking, "100200300");
        assertEquals("Ticket já pago", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statementListsThePaymentAndOpensItsReceipt() throws Exception {
        EstacionamentoActivity parking = openParking();
        // A ticket no other test pays; its TID is kept to find the same payment in the statement.
        String tid = text(pay(query(parking, "100200301")), R.id.recibo_nepos_tid);

        // The statement screen opens from the parking screen's menu.
        shadowOf(parking).clickMenuItem(R.id.menu_bt_comprovantes_nepos);
        ExtratoNEPOSActivity extrato = start(ExtratoNEPOSActivity.class);
        // settle waits for the list fragment before android.R.id.list is looked up.
        assertTrue(settle(() -> extrato.getSupportFragmentManager().findFragmentById(R.id.extrato_lista_frag) != null));
        ListView lista = extrato.findViewById(android.R.id.list);
        // Robolectric lays out no ListView children by itself; populateItems creates them so
        // getChildAt(0) returns a row.
        shadowOf(lista).populateItems();
        // One row, as the server started by this test's @Before holds only the payment made above.
        assertEquals(1, lista.getCount());
        assertEquals("R$ 20,00", text(lista.getChildAt(0), R.id.extrato_lista_celula_tarifa));

        // Clicking the row opens that payment's receipt, matched by the TID taken from the first
        // receipt.
        shadowOf(lista).performItemClick(0);
        ReciboNEPOSActivity recibo = start(ReciboNEPOSActivity.class);
        assertEquals(tid, text(recibo, R.id.recibo_nepos_tid));
        assertEquals("R$ 20,00", text(recibo, R.id.recibo_nepos_valor_total));
    }

    @Test
    public void scannedCodeRunsTheQueryAsScannedAndOpensThePayScreen() throws Exception {
        EstacionamentoActivity parking = openParking();
        // The scanner button starts BarcodeActivity; its intent is kept both to build the scanner
        // and later to answer the parking screen's request.
        parking.findViewById(R.id.estacionamento_nepos_scanner_ticket).performClick();
        Intent scanIntent = nextStarted();
        assertEquals(BarcodeActivity.class.getName(), scanIntent.getComponent().getClassName());

        // Camera permission is granted before the scanner is built, so its setup runs with the
        // permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, scanIntent).setup().get();
        idle();
        View delimitador = scanner.findViewById(R.id.delimitador);
        // The code's box below is inset 10 px on each side, so the delimiter must be wider than 20
        // px for the box to have any width; for a delimiter from 0 to 100 the box runs from 10 to
        // 90.
        assertTrue(delimitador.getWidth() > 40);
        // the detector hands over a code whose box lies inside the delimiter
        Barcode barcode = new Barcode();
        barcode.displayValue = barcode.rawValue = "100200302";
        int l = delimitador.getLeft() + 10, t = delimitador.getTop() + 10;
        int r = delimitador.getRight() - 10, b = delimitador.getBottom() - 10;
        // Corners go top-left, top-right, bottom-right, bottom-left, each 10 px inside the
        // delimiter's edges.
        barcode.cornerPoints = new Point[] {new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(7, barcode);
        // The detector callback is called directly with one barcode, with no camera involved.
        scanner.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        assertTrue(scanner.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(scanner).getResultCode());

        // Robolectric does not deliver the scanner's result to the parking screen, so it is passed
        // on by hand with the scanner's own result code and data.
        shadowOf(parking).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(settle(() -> peekStarted() != null));
        // peekStarted leaves the intent queued for start below; the ticket extra for a scanned
        // code carries captureType 0.
        assertEquals(0, ((ParkingInfo) peekStarted().getSerializableExtra("ticketNEPOS")).captureType);
        PagarTicketNEPOSActivity pay = start(PagarTicketNEPOSActivity.class);
        // The pay screen shows the scanned value as the ticket number, together with that ticket's
        // amount.
        assertEquals("Ticket 100200302", text(pay, R.id.pagar_ticket_numero));
        assertEquals("R$ 8,00", text(pay, R.id.pagar_ticket_valor));
    }

    @Test
    public void savedCardIsShownWithItsLastDigitsAndDeletedFromTheMenu() throws Exception {
        EstacionamentoActivity parking = openParking();
        // The menu is rebuilt and the looper drained before reading the delete item, so its
        // visibility reflects the current saved-card state.
        parking.supportInvalidateOptionsMenu();
        idle();
        // No card is saved yet, so the delete-card item is hidden.
        assertFalse(apagarCartao(parking).isVisible());

        // This code is paid with the save-card box checked, so the payment stores the card.
        PagarTicketNEPOSActivity pay = query(parking, "100200300");
        ((CheckBox) pay.findViewById(R.id.pagar_ticket_salvar_cartao)).setChecked(true);
        pay(pay);

        // back on the parking screen (onResume refreshes the menu)
        parking.supportInvalidateOptionsMenu();
        idle();
        // With the card saved, the delete item shows.
        assertTrue(apagarCartao(parking).isVisible());
        shadowOf(parking).clickMenuItem(R.id.menu_bt_apagar_cartao);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names 1111, the last four digits of the number typed in pay, 4111 1111
        // 1111 1111.
        assertEquals("Deseja apagar os dados do cartão final 1111?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming removes the card: the toast and the hidden item below show it.
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dados do cartão apagados com sucesso.", ShadowToast.getTextOfLatestToast());
        assertFalse(apagarCartao(parking).isVisible());
    }

    @Test
    public void oldParkingListsTheTakenPhotosOneIsViewedAndDeleted() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.example.mallapp/data/");
        // mkdirs gives false when the folder already exists, so this also fails if something
        // earlier left the folder behind.
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"vaga-g1.png", "vaga-g2.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Real 8x8 PNG files, so the photo screen can decode one into a BitmapDrawable
                // later.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        openHome();
        OldParkingFragment fragment = new OldParkingFragment();
        // The fragment is shown through NavigationUtil directly, not through the drawer.
        new NavigationUtil().navigateTo(fragment, home.getSupportFragmentManager(), shopping(), "");
        idle();
        ListView lista = home.findViewById(am4.almeidajr.R.id.list_pictures);
        // Two rows, one for each file written above.
        assertEquals(2, lista.getCount());
        shadowOf(lista).populateItems();
        assertEquals("Visualizar foto", text(lista.getChildAt(0), am4.almeidajr.R.id.txt_content_1));

        // The path is read before the click, since that file is deleted later and the list then no
        // longer holds it.
        String path = (String) lista.getItemAtPosition(0);
        shadowOf(lista).performItemClick(0);
        InternalActivityParkingImageView foto = start(InternalActivityParkingImageView.class);
        assertTrue(settle(() -> ((ImageView) foto.findViewById(am4.almeidajr.R.id.img_content)).getDrawable() != null));
        assertTrue(((ImageView) foto.findViewById(am4.almeidajr.R.id.img_content)).getDrawable() instanceof BitmapDrawable);
        // The delete confirmation is a platform android.app.AlertDialog, not the AppCompat one the
        // parking screens use, hence the other cast below.
        shadowOf(foto).clickMenuItem(am4.almeidajr.R.id.menu_next);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(foto.isFinishing());
        // Confirming deletes the file on disk and closes the photo screen.
        assertFalse(new File(path).exists());

        // back on the list
        fragment.onResume();
        // After onResume is called by hand to reload the list, one row is left, and it is the
        // other photo.
        assertEquals(1, lista.getCount());
        assertFalse(path.equals(lista.getItemAtPosition(0)));
    }

    /** A file where the photos' folder goes (listFiles gives null, as for an unreadable folder): no photos, no crash. */
    @Test
    public void oldParkingWithoutAReadableFolderListsNothing() throws Exception {
        // The folder's own path without a trailing slash, so createNewFile below makes a regular
        // file exactly where the folder would be.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.example.mallapp/data");
        assertTrue(dir.getParentFile().mkdirs());
        assertTrue(dir.createNewFile());
        openHome();
        new NavigationUtil().navigateTo(new OldParkingFragment(), home.getSupportFragmentManager(), shopping(), "");
        idle();
        // When the folder cannot be listed, the list gets no adapter at all rather than an empty
        // one.
        assertNull(((ListView) home.findViewById(am4.almeidajr.R.id.list_pictures)).getAdapter());
    }

    @Test
    public void blockedGarageIsToldToTheHostAndNotOpened() throws Exception {
        // The server from @Before is stopped to free port 8091 for one started from a changed
        // seed.
        parkingApi.stop();
        // The seed path resolves against the working directory, so this test needs the project's
        // root as its working directory.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/br/com/ralratro/frameworknepos/stub/parking-seed.json")), StandardCharsets.UTF_8))
                .getAsJsonObject();
        // Only the first establishment of the seed is flagged as blocked.
        seed.getAsJsonArray("estabelecimentos").get(0).getAsJsonObject().addProperty("bloqueada", true);
        Path blocked = Files.createTempFile("parking-seed", ".json");
        Files.write(blocked, seed.toString().getBytes(StandardCharsets.UTF_8));
        parkingApi = ParkingApiServer.start(8091, blocked);

        // first start: the screen opens at once, the server's 403 flags the garage
        openHome();
        home.onNavigationDrawerItemSelected(5);
        idle();
        assertEquals(EstacionamentoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // settle waits until the framework has written the block to its shared preferences.
        assertTrue(settle(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("nepos_bloqueio_garagem", Context.MODE_PRIVATE).getBoolean("262", false)));

        // next start: nothing opens, and the host hears of the block
        home.onNavigationDrawerItemSelected(5);
        assertTrue(settle(() -> ShadowLog.getLogsForTag("Nepos").stream()
                .anyMatch(log -> log.msg.endsWith("Garagem Bloqueada."))));
        // The second selection queued no parking screen.
        assertNull(nextStarted());
    }

    // ---------------------------------------------------------------------------------------------

    /** The menu item that deletes the saved card, as the toolbar holds it. */
    private static android.view.MenuItem apagarCartao(EstacionamentoActivity parking) {
        // Read from the toolbar view on each call, so it reflects the menu as last rebuilt.
        return ((Toolbar) parking.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_bt_apagar_cartao);
    }

    private static Shopping shopping() {
        return new Gson().fromJson("{\"id\":1,\"name\":\"Shopping Mar Azul\"}", Shopping.class);
    }

    /** From the app's start to HomeActivity, with a signed-in user whose CPF is stored. */
    private void openHome() throws Exception {
        // Cached per test: a second openParking in the same test reuses this HomeActivity instead
        // of starting the app again.
        if (home == null) {
            Shopping shopping = shopping();
            User user = new Gson().fromJson("{\"id\":1,\"name\":\"Maria Teste\",\"document\":\"529.982.247-25\","
                    + "\"auth_token\":\"demo-token-maria\"}", User.class);
            user.setShopping(shopping);
            // The user is stored before MainActivity is built; the HomeActivity it then starts is
            // built by start below.
            new DataManager(RuntimeEnvironment.getApplication()).insertUser(user);
            Robolectric.buildActivity(MainActivity.class).setup();
            home = start(HomeActivity.class);
        }
    }

    /**
     * From the app's start to the parking screen with the user authorised: MainActivity, Home,
     * drawer position 5, the framework's registration and its intervention screen.
     */
    private EstacionamentoActivity openParking() throws Exception {
        openHome();
        home.onNavigationDrawerItemSelected(5);
        idle();
        // Drawer position 5 must put ParkingFragment in the host's container before the parking
        // screen is looked for.
        assertTrue(home.getSupportFragmentManager().findFragmentById(am4.almeidajr.R.id.container) instanceof ParkingFragment);

        // Building the parking screen starts the intervention screen, which is taken next.
        EstacionamentoActivity parking = start(EstacionamentoActivity.class);
        Intent intervencaoIntent = nextStarted();
        assertEquals(IntervencaoNEPOSActivity.class.getName(), intervencaoIntent.getComponent().getClassName());
        IntervencaoNEPOSActivity intervencao = Robolectric.buildActivity(IntervencaoNEPOSActivity.class,
                intervencaoIntent).setup().get();
        click(intervencao, "Autorizar");
        // The intervention screen finishes only after Autorizar's request is answered, so settle
        // waits for that.
        assertTrue(settle(intervencao::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(intervencao).getResultCode());
        // Robolectric does not route results between activities built separately, so RESULT_OK is
        // delivered to the parking screen by hand, with no data.
        shadowOf(parking).receiveResult(intervencaoIntent, Activity.RESULT_OK, null);
        idle();
        // After authorisation the parking screen shows the ticket query fragment.
        assertTrue(parking.getSupportFragmentManager().findFragmentById(R.id.estacionamento_frag)
                instanceof ConsultaTicketFragment);
        return parking;
    }

    /** Types the code and queries it: the pay screen when the server knows it, else null. */
    private PagarTicketNEPOSActivity query(EstacionamentoActivity parking, String code) throws Exception {
        ((EditText) parking.findViewById(R.id.estacionamento_nepos_numero_ticket)).setText(code);
        // Toasts from earlier queries are cleared, so the wait below ends only on this query's
        // toast or started screen.
        ShadowToast.reset();
        parking.findViewById(R.id.estacionamento_nepos_consultar_ticket).performClick();
        assertTrue(settle(() -> ShadowToast.shownToastCount() > 0 || peekStarted() != null));
        // peekStarted rather than nextStarted, so start can still take the intent.
        return peekStarted() == null ? null : start(PagarTicketNEPOSActivity.class);
    }

    /** Pays with a card: number, expiry through ValidadeCartaoDialog, CVV. */
    private ReciboNEPOSActivity pay(PagarTicketNEPOSActivity pay) throws Exception {
        ((EditText) pay.findViewById(R.id.pagar_ticket_numero_cartao)).setText("4111 1111 1111 1111");
        // The expiry field opens ValidadeCartaoDialog, found by the tag it was shown with.
        pay.findViewById(R.id.pagar_ticket_validade).performClick();
        idle();
        ValidadeCartaoDialog dialog = (ValidadeCartaoDialog) pay.getSupportFragmentManager()
                .findFragmentByTag(ValidadeCartaoDialog.ARG_VALIDADE);
        // Month position 3 gives "03" in the field; the year only has to come out as two digits.
        dialog.spinnerMes.setSelection(3);
        dialog.spinnerAno.setSelection(5);
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(text(pay, R.id.pagar_ticket_validade).matches("03/\\d{2}"));
        ((EditText) pay.findViewById(R.id.pagar_ticket_cvv)).setText("123");
        click(pay, "Pagar");
        // The receipt opens once the payment request is answered.
        assertTrue(settle(() -> peekStarted() != null));
        return start(ReciboNEPOSActivity.class);
    }

    /** Runs what the main looper holds (no server reply awaited). */
    private static void idle() throws InterruptedException {
        // Five rounds of draining the main looper with 20 ms pauses, about 100 ms in all, so work
        // posted from other threads during the pauses also runs.
        for (int i = 0; i < 5; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String session(Activity activity) {
        return MBFrameworkNEPOS.getInstance(activity).getTokenNEPOS();
    }

    /**
     * Takes the intent off the queue of started activities, so successive calls return successive
     * starts.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Looks at the next started intent without removing it.
     */
    private static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Builds the next started activity, which must be of this class. */
    private static <T extends Activity> T start(Class<T> type) throws InterruptedException {
        // The wait's result is ignored; the assertNotNull below reports a missing start with the
        // expected class's name.
        settle(() -> peekStarted() != null);
        Intent intent = nextStarted();
        assertNotNull(type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through resume and visible; idle then runs what that posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, String label) {
        // Buttons are found by their label, searching the window from its decor view so any part
        // of the activity's layout is covered.
        Button button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
    }

    private static Button find(View view, String label) {
        // contentEquals compares against the CharSequence that getText returns, which need not be
        // a String.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order: the first button with the label wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
