/*
 * Shows the receipts list for the current NEPOS code. carregarExtrato resets the layouts, then
 * checks for a non-empty code in the MBFrameworkNEPOS singleton. If one is stored, it starts a
 * TransactionListTask behind a cancellable progress dialog; if not, it shows the empty-list layout
 * at once. The task answers through the RequestListener callbacks: a non-empty result goes as a
 * parcelable list to a new ExtratoFragment, while an empty result or any error shows the empty
 * layout. The ExtratoListener callback onItemSelected opens the chosen receipt in
 * ReciboNEPOSActivity, and the refresh menu item repeats the whole load.
 */
package br.com.ralratro.frameworknepos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.ralratro.frameworknepos.analytics.EventReporter;
import br.com.ralratro.frameworknepos.api.ApiRequestTask;
import br.com.ralratro.frameworknepos.api.RequestListener;
import br.com.ralratro.frameworknepos.api.TransactionListTask;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.ArrayList;

public class ExtratoNEPOSActivity extends ThemedActivity implements RequestListener,
        ExtratoFragment.ExtratoListener {

    /**
     * Created only when a request starts; both callbacks dismiss it, so they rely on buscarExtrato
     * having shown it first.
     */
    protected ProgressDialog progressDialog;
    /**
     * Pending request, cleared when the dialog is cancelled or the activity is destroyed.
     */
    protected TransactionListTask conexao;
    /**
     * Latest receipts, replaced by each successful load.
     */
    private ArrayList<Recibo> extratos;
    /**
     * Empty client object passed to every list request.
     */
    private MBClienteNEPOS cliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extrato_estacionamento);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionbar_comprovantes);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cliente = new MBClienteNEPOS();
        extratos = new ArrayList<>();

        TextView listaVaziaTexto = findViewById(R.id.lista_vazia_texto);
        TextView listaVaziaSubtexto = findViewById(R.id.lista_vazia_sub_texto);
        if (listaVaziaTexto != null) {
            listaVaziaTexto.setText(R.string.nao_ha_pagamento_extrato);
        }
        // Unlike the title view, the subtitle is used without a null check, so the layout must
        // contain lista_vazia_sub_texto.
        listaVaziaSubtexto.setVisibility(View.GONE);

        carregarExtrato();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.reportEvent(this, getString(R.string.ga_lista_extrato), null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bt_atualizar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_bt_atualizar) {
            EventReporter.reportEvent(this, getString(R.string.ga_lista_extrato),
                    getString(R.string.ga_recarregar));
            carregarExtrato();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void conexaoRetornouComSucesso(ApiRequestTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The cast relies on TransactionListTask leaving an ArrayList<Recibo> in result.
        extratos = (ArrayList<Recibo>) task.result;
        // An empty list shows the empty message instead of a fragment with no rows.
        if (extratos.size() == 0) {
            mostrarLayoutConteudo(null);
            mostrarListaVazia(R.id.extrato_wrapper_layout);
        } else {
            ExtratoFragment fragment = new ExtratoFragment();
            Bundle args = new Bundle();
            // putParcelableArrayList requires Recibo to be Parcelable.
            args.putParcelableArrayList("extrato", extratos);
            fragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // replace keeps one list fragment per load, so a refresh swaps the old list out.
            fragmentTransaction.replace(R.id.extrato_lista_frag, fragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiRequestTask task) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Every error shows the empty layout first; the code checks below only add a message or
        // close the screen.
        mostrarListaVazia(R.id.extrato_wrapper_layout);

        // For this code an empty server message falls back to the generic connection text. Codes
        // other than the two checked show no message at all.
        if (task.error.codigo == -422) {
            if (task.error.getMensagem().equalsIgnoreCase("")) {
                Toast.makeText(this, R.string.erro_conexao_generico, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, task.error.getMensagem(), Toast.LENGTH_SHORT).show();
            }
        }
        // Sessão expirada
        if (task.error.codigo == -401) {
            Toast toast = Toast.makeText(this, R.string.erro_sessao_expirada, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            EventReporter.reportEvent(this, getString(R.string.ga_lista_extrato),
                    getString(R.string.ga_erro_ao_carregar_recibos),
                    getString(R.string.ga_sessao_expirada));
            // Closes the receipts screen after the expired-session toast and event.
            finish();
        }
    }

    @Override
    public final void onItemSelected(Recibo item){
        EventReporter.reportEvent(this,
                getString(R.string.ga_lista_extrato), getString(R.string.ga_selecionar_recibo));
        Intent i = new Intent(getApplicationContext(), ReciboNEPOSActivity.class);
        i.putExtra("recibo", item);
        startActivity(i);
    }

    private void carregarExtrato() {
        // Shows the wrapper and hides the empty layout before requesting, so a reload after an
        // empty result starts from the content view.
        mostrarLayoutConteudo(R.id.extrato_wrapper_layout);
        ocultarListaVazia();
        buscarExtrato();
    }

    private void buscarExtrato() {
        // A null or empty code means there is nothing to request; the empty layout is shown
        // instead.
        if (MBFrameworkNEPOS.getInstance(this).getCodigoNEPOS() != null && !MBFrameworkNEPOS
                .getInstance(this).getCodigoNEPOS().equals("")) {
            // This activity is both context and listener, so results arrive in
            // conexaoRetornouComSucesso or conexaoRetornouComErro.
            conexao = new TransactionListTask(this, this, cliente);
            conexao.start();

            // Shown after start(); indeterminate and cancellable with back, which cancels the task
            // through the listener below.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.carregando), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The null check avoids cancelling a task that onDestroy or an earlier cancel
                    // already cleared.
                    if (conexao != null) {
                        conexao.cancel(true);
                        conexao = null;
                    }
                }
            });
        } else {
            mostrarListaVazia(R.id.extrato_wrapper_layout);
        }
    }

    /**
     * Hides the given layout (when a non-zero id is passed) and the no-internet view, then shows
     * the empty layout. For example, mostrarListaVazia(R.id.extrato_wrapper_layout) leaves only
     * lista_vazia_layout visible among these views.
     */
    private void mostrarListaVazia(Integer idLayout) {
        mostrarLayoutConteudo(null);

        if (idLayout != null && idLayout != 0) {
            findViewById(idLayout).setVisibility(View.GONE);
        }

        findViewById(R.id.lista_vazia_layout).setVisibility(View.VISIBLE);
    }

    private void mostrarLayoutConteudo(Integer idLayout) {
        // A null or 0 id shows nothing and only hides the no-internet view, which is how
        // mostrarListaVazia calls it.
        if (idLayout != null && idLayout != 0) {
            findViewById(idLayout).setVisibility(View.VISIBLE);
        }

        // The no-internet view is optional in the layout, hence the null check.
        View semInternet = findViewById(R.id.sem_internet_layout);
        if (semInternet != null) {
            semInternet.setVisibility(View.GONE);
        }
    }

    private void ocultarListaVazia() {
        findViewById(R.id.lista_vazia_layout).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Cancels any request still pending before the activity goes away.
        if (conexao != null) {
            conexao.cancel(true);
            conexao = null;
        }
        super.onDestroy();
    }
}
