/*
 * Payment screen for one parking ticket. onCreate shows the ticket from the intent, the validity
 * dialog fills mes and ano, and onClickPagar checks the card, encrypts it with the
 * MBFrameworkNEPOS session key and starts a PaymentRequest. The activity is that request's
 * RequestListener: on success it may save the card, tells the host's listener and opens
 * ReciboNEPOSActivity; on error it reports the message and stays open. A progress dialog covers
 * the time between start and either callback, and onDestroy cancels a pending request.
 */
package br.com.ralratro.frameworknepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import br.com.ralratro.frameworknepos.analytics.CardHelper;
import br.com.ralratro.frameworknepos.api.ApiRequestTask;
import br.com.ralratro.frameworknepos.api.PaymentRequest;
import br.com.ralratro.frameworknepos.api.RequestListener;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.modelo.ParkingInfo;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.Locale;

/**
 * Pagamento do ticket consultado (extra "ticketNEPOS") com cartão de crédito. O cartão segue
 * criptografado com a chave da sessão NEPOS no campo "pan", no formato numero|MM/yy|cvv.
 */
public class PagarTicketNEPOSActivity extends ThemedActivity implements RequestListener,
        ValidadeCartaoDialog.ValidadeCartaoDialogListener {

    /**
     * Shown when the payment starts and closed by fecharProgresso in both request callbacks.
     */
    protected ProgressDialog progressDialog;
    /**
     * The request in flight, kept so onDestroy can cancel it.
     */
    protected PaymentRequest conexao;
    private ParkingInfo ticket;

    private EditText numeroCartao;
    private TextView validade;
    private EditText cvv;
    private CheckBox salvarCartao;

    /**
     * Empty until onValidadeConfirmada runs, and onClickPagar treats an empty mes as no validity
     * chosen. ano is used as the two-digit year of the MM/yy card format.
     */
    private String mes = "";
    private String ano = "";
    /**
     * Set by onClickPagar and read again after a successful payment to report the saved card's
     * brand.
     */
    private String bandeira;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagar_ticket_nepos);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nepos_actionbar_pagamento);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // valorPagamento is in cents and is shown divided by 100 in the pt-BR locale, so 1250
        // shows as R$ 12,50.
        ticket = (ParkingInfo) getIntent().getSerializableExtra("ticketNEPOS");

        ((TextView) findViewById(R.id.pagar_ticket_numero)).setText(getString(R.string.nepos_ticket, ticket.numeroTicket));
        ((TextView) findViewById(R.id.pagar_ticket_valor)).setText(String.format(new Locale("pt", "BR"),
                "R$ %.2f", ticket.valorPagamento / 100.0));
        ((TextView) findViewById(R.id.pagar_ticket_entrada)).setText(getString(R.string.nepos_entrada, ticket.dataHoraEntrada));
        ((TextView) findViewById(R.id.pagar_ticket_saida)).setText(getString(R.string.nepos_saida_ate, ticket.dataHoraValidar));

        numeroCartao = findViewById(R.id.pagar_ticket_numero_cartao);
        validade = findViewById(R.id.pagar_ticket_validade);
        cvv = findViewById(R.id.pagar_ticket_cvv);
        salvarCartao = findViewById(R.id.pagar_ticket_salvar_cartao);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void onClickValidade(View v) {
        ValidadeCartaoDialog dialog = new ValidadeCartaoDialog();
        Bundle args = new Bundle();
        // Prefills the dialog with the current choice, turning the two-digit year into four by
        // prefixing 20, or passes an empty string when nothing was chosen yet.
        args.putString(ValidadeCartaoDialog.ARG_VALIDADE, mes.isEmpty() ? "" : mes + "/20" + ano);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), ValidadeCartaoDialog.ARG_VALIDADE);
    }

    @Override
    public void onValidadeConfirmada(ValidadeCartaoDialog dialog) {
        // Reads the dialog's spinners directly, so it relies on the dialog still holding them when
        // it calls back.
        mes = dialog.spinnerMes.getSelectedItem().toString();
        ano = dialog.spinnerAno.getSelectedItem().toString();
        validade.setText(mes + "/" + ano);
    }

    public void onClickPagar(View v) {
        // Keeps only digits, so "1234 5678-90" becomes "1234567890" before brand detection and
        // encryption.
        String numero = numeroCartao.getText().toString().replaceAll("[^0-9]", "");
        bandeira = CardHelper.detectBrand(numero);
        String erro = null;
        // Checks run in order (brand, then validity, then CVV length), and only the first failure
        // is shown before returning.
        if ("INDETERMINADA".equals(bandeira)) {
            erro = getString(R.string.nepos_cartao_invalido);
        } else if (mes.isEmpty()) {
            erro = getString(R.string.nepos_validade_vazia);
        } else if (!CardHelper.isCvvLengthValid(cvv, bandeira)) {
            erro = getString(R.string.nepos_cvv_invalido);
        }
        if (erro != null) {
            mostrarMensagem(erro);
            return;
        }

        MBFrameworkNEPOS core = MBFrameworkNEPOS.getInstance(this);
        // The plain text is number|MM/yy|cvv. A null result means encryption failed, and then no
        // request is sent.
        String pan = CardHelper.encryptAes(core.getChaveNEPOS(),
                numero + "|" + mes + "/" + ano + "|" + cvv.getText());
        if (pan == null) {
            mostrarMensagem(getString(R.string.erro_conexao_inesperado));
            return;
        }

        // With no client set, the request goes out with a null document.
        MBClienteNEPOS cliente = core.getMBClienteNEPOS();
        conexao = new PaymentRequest(this, this);
        conexao.token = core.getTokenNEPOS();
        conexao.userId = core.getCodigoNEPOS();
        conexao.document = cliente != null ? cliente.getCPF() : null;
        // The request's cardNumber carries the ticket number. The credit card travels only inside
        // the encrypted pan.
        conexao.cardNumber = ticket.numeroTicket;
        conexao.captureType = ticket.captureType;
        conexao.validationDateTime = ticket.dataHoraValidar;
        conexao.parkingCardId = ticket.idCardEstacionamento;
        conexao.paymentAmount = ticket.valorPagamento;
        conexao.neposId = ticket.idNepos;
        conexao.pan = pan;
        conexao.encrypted = true;

        // Not cancelable, so the user cannot dismiss it and tap pay again while the request runs.
        // It is shown before start so the callbacks always find it.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.nepos_pagando), true);
        progressDialog.setCancelable(false);
        conexao.start();
    }

    @Override
    public void conexaoRetornouComSucesso(ApiRequestTask task) {
        fecharProgresso();
        MBFrameworkNEPOS core = MBFrameworkNEPOS.getInstance(this);
        Recibo recibo = (Recibo) task.result;
        // Marks the receipt as a parking receipt before it is passed to ReciboNEPOSActivity.
        recibo.comprovanteEstacionamento = true;

        // The card number is not kept from onClickPagar, so it is read and stripped again from the
        // field.
        String numero = numeroCartao.getText().toString().replaceAll("[^0-9]", "");
        if (salvarCartao.isChecked()) {
            // The last argument gives the four digits of the masked card.
            CardHelper.saveCard(this, core.getCodigoNEPOS(),
                    CardHelper.encryptAes(core.getChaveNEPOS(), numero), numero);
        }
        // The host listener is optional. Without it the user still gets the receipt screen.
        if (core.getListener() != null) {
            core.getListener().sucessoAoRealizarPagamento(recibo.cardNumber, recibo.amountPaid,
                    recibo.total, recibo.paymentDate, recibo.paymentTime, recibo.entryDate,
                    recibo.entryTime, recibo.exitUntil, recibo.totalPeriod, recibo.tid,
                    recibo.authorizationCode, recibo.pan);
            // The saved-card notice is sent only after the payment notice, and only when the box
            // is checked.
            if (salvarCartao.isChecked()) {
                core.getListener().cartaoGravadoComBandeira(
                        CardHelper.getMaskedCard(this, core.getCodigoNEPOS()), bandeira);
            }
        }

        // Finishing after opening the receipt keeps Back from returning to the paid form.
        Intent intent = new Intent(this, ReciboNEPOSActivity.class);
        intent.putExtra("recibo", recibo);
        startActivity(intent);
        finish();
    }

    @Override
    public void conexaoRetornouComErro(ApiRequestTask task) {
        fecharProgresso();
        String mensagem = task.error.getMensagem();
        // An empty server message is replaced by the generic connection error, so the user and the
        // listener always get some text.
        if (mensagem.isEmpty()) {
            mensagem = getString(R.string.erro_conexao_generico);
        }
        if (MBFrameworkNEPOS.getInstance(this).getListener() != null) {
            MBFrameworkNEPOS.getInstance(this).getListener().erroAoRealizarPagamento(mensagem);
        }
        // The activity stays open after an error, so the user can correct the data and pay again.
        mostrarMensagem(mensagem);
    }

    private void mostrarMensagem(String mensagem) {
        Toast toast = Toast.makeText(this, mensagem, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void fecharProgresso() {
        // Dismisses only a dialog that is showing, so a callback that arrives with no dialog does
        // nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending request with cancel(true) and drops the reference before the
        // activity goes away.
        if (conexao != null) {
            conexao.cancel(true);
            conexao = null;
        }
        super.onDestroy();
    }
}
