/*
 * Hosts the parking screen. On creation it checks whether the MBFrameworkNEPOS singleton holds a
 * token, a code and a key. If all three are present it shows ConsultaTicketFragment; otherwise it
 * launches IntervencaoNEPOSActivity for a result. When that screen returns OK the check runs
 * again, so the fragment appears with the newly stored credentials; a cancel closes this screen as
 * well. The options menu opens the receipts list and, only while a masked card is stored for the
 * current code, offers a delete action that asks for confirmation, clears the card and refreshes
 * the menu.
 */
package br.com.ralratro.frameworknepos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworknepos.analytics.CardHelper;
import br.com.ralratro.frameworknepos.analytics.EventReporter;
import br.com.ralratro.frameworknepos.componente.ToolbarCustomFont;

public class EstacionamentoActivity extends ThemedActivity {

    public static String TAG = "EstacionamentoActivity";
    /**
     * Masked card for the current code, refreshed in onPrepareOptionsMenu and read by the delete
     * dialog to show its last four digits.
     */
    private String cartao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.estacionamento);

        ToolbarCustomFont toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionbar_estacionamento);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on every creation, including after a configuration change, so the fragment is
        // replaced or the intervention relaunched each time.
        verificarAutenticacao();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onPrepareOptionsMenu to run again so the delete item reflects changes made while
        // this screen was hidden.
        supportInvalidateOptionsMenu();
        EventReporter.reportEvent(this, getString(R.string.ga_estacionamento), null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bt_nepos_opcoes, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem apagarCartaoMenuItem = menu.findItem(R.id.menu_bt_apagar_cartao);
        // Re-read on each preparation so cartao follows the current code after a deletion or a new
        // authentication.
        cartao = CardHelper.getMaskedCard(this, MBFrameworkNEPOS.getInstance(this).getCodigoNEPOS());

        // The delete item is visible only when a masked card exists for the code.
        if (cartao.isEmpty()) {
            apagarCartaoMenuItem.setVisible(false);
        } else {
            apagarCartaoMenuItem.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bt_comprovantes_nepos) {
            Intent intent = new Intent(getApplicationContext(), ExtratoNEPOSActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.menu_bt_apagar_cartao) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.apagar_cartao))
                    .setMessage(getString(R.string.apagar_cartao_mensagem) +
                            " " + CardHelper.lastFourDigits(cartao) + "?")
                    .setPositiveButton(getString(R.string.sim), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CardHelper.clearCard(EstacionamentoActivity.this,
                                    MBFrameworkNEPOS.getInstance(EstacionamentoActivity.this)
                                            .getCodigoNEPOS());
                            // Re-prepares the menu so the delete item hides now that the card is
                            // gone.
                            supportInvalidateOptionsMenu();
                            Toast.makeText(EstacionamentoActivity.this,
                                    getString(R.string.dados_cartao_apagados_sucesso),
                                    Toast.LENGTH_LONG).show();
                            EventReporter.reportEvent(EstacionamentoActivity.this,
                                    getString(R.string.ga_estacionamento),
                                    getString(R.string.ga_cartao_credito_estacionamento_apagado));
                        }
                    })
                    .setNegativeButton(getString(R.string.nao), new DialogInterface
                            .OnClickListener() {
                        // Empty listener: the dialog just closes and nothing is cleared.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alert.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Retorno da tela de intervenção (IntervencaoNEPOSActivity)
        if (requestCode == 1001) {
            // 1001 is the request code used in abrirIntervencao. OK means the intervention stored
            // credentials, so the check repeats and should now reach mostrarFragmento. A cancel,
            // including the back button there, closes this screen, and other result codes leave it
            // as is.
            if (resultCode == RESULT_OK) {
                verificarAutenticacao();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    private void verificarAutenticacao() {
        MBFrameworkNEPOS frameworkNEPOS = MBFrameworkNEPOS.getInstance(this);
        // Any missing credential sends the user to the intervention; all three come from iniciar
        // or from the intervention's successful login.
        if (frameworkNEPOS.getTokenNEPOS() == null || frameworkNEPOS.getCodigoNEPOS() == null ||
                frameworkNEPOS.getChaveNEPOS() == null) {
            abrirIntervencao();
        } else {
            mostrarFragmento();
        }
    }

    private void mostrarFragmento() {
        // Refreshes the menu because the code used to look up the masked card may just have been
        // set.
        supportInvalidateOptionsMenu();
        ConsultaTicketFragment fragment = new ConsultaTicketFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // replace rather than add, so repeated calls after rotation or a returned intervention
        // keep a single fragment in the container.
        fragmentTransaction.replace(R.id.estacionamento_frag, fragment);
        fragmentTransaction.commit();
    }

    private void abrirIntervencao() {
        Intent intent = new Intent(this, IntervencaoNEPOSActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an intervention instance already on the stack instead
        // of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1001);
    }
}
