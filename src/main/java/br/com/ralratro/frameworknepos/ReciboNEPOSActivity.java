/*
 * Shows a single receipt received as the "recibo" Parcelable extra by copying its fields into a
 * fixed set of TextViews. onCreate sets the layout and toolbar, looks up every view and fills it.
 * onResume then reports an analytics screen event chosen by the receipt's
 * comprovanteEstacionamento flag. The up button finishes the activity.
 */
package br.com.ralratro.frameworknepos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.ralratro.frameworknepos.analytics.EventReporter;
import br.com.ralratro.frameworknepos.modelo.Recibo;

public class ReciboNEPOSActivity extends ThemedActivity {

    /**
     * Assigned in onCreate from the intent and read again in onResume, which runs after onCreate.
     */
    private Recibo recibo;

    /**
     * cartaoDestaque and saidaAteDestaque show the same card number and exit-until values as
     * cartao and saidaAte.
     */
    private TextView cartaoDestaque;
    private TextView saidaAteDestaque;
    private TextView nomeEstabelecimento;
    private TextView enderecoEstabelecimento;
    private TextView ccmEstabelecimento;
    private TextView cnpjEstabelecimento;
    private TextView ieEstabelecimento;
    private TextView rps;
    private TextView serie;
    private TextView operador;
    private TextView cartao;
    private TextView codBarras;
    private TextView dataPagamento;
    private TextView dataEntrada;
    private TextView saidaAte;
    private TextView periodoTotal;
    private TextView valorPago;
    private TextView valorTotal;
    private TextView gate2all;
    private TextView tid;
    private TextView numeroAutorizacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would not find the
        // receipt's views.
        this.setContentView(R.layout.recibo_nepos);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionbar_comprovante);
        // getSupportActionBar returns the toolbar only after setSupportActionBar installs it,
        // which is why the null warning on the next call is suppressed.
        this.setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each view is looked up once here and kept in a field. All ids belong to the recibo_nepos
        // layout.
        this.cartaoDestaque = this.findViewById(R.id.recibo_nepos_cartao_destaque);
        this.saidaAteDestaque = this.findViewById(R.id.recibo_nepos_saida_ate_destaque);
        this.nomeEstabelecimento = this.findViewById(R.id.recibo_nepos_nome_estabelecimento);
        this.enderecoEstabelecimento = this.findViewById(R.id.recibo_nepos_endereco_estabelecimento);
        this.ccmEstabelecimento = this.findViewById(R.id.recibo_nepos_ccm_estabelecimento);
        this.cnpjEstabelecimento = this.findViewById(R.id.recibo_nepos_cnpj_estabelecimento);
        this.ieEstabelecimento = this.findViewById(R.id.recibo_nepos_ie_estabelecimento);
        this.rps = this.findViewById(R.id.recibo_nepos_rps);
        this.serie = this.findViewById(R.id.recibo_nepos_serie);
        this.operador = this.findViewById(R.id.recibo_nepos_operador);
        this.cartao = this.findViewById(R.id.recibo_nepos_cartao);
        this.codBarras = this.findViewById(R.id.recibo_nepos_cod_barras);
        this.dataPagamento = this.findViewById(R.id.recibo_nepos_data_pagamento);
        this.dataEntrada = this.findViewById(R.id.recibo_nepos_data_entrada);
        this.saidaAte = this.findViewById(R.id.recibo_nepos_saida_ate);
        this.periodoTotal = this.findViewById(R.id.recibo_nepos_periodo_total);
        this.valorPago = this.findViewById(R.id.recibo_nepos_valor_pago);
        this.valorTotal = this.findViewById(R.id.recibo_nepos_valor_total);
        this.gate2all = this.findViewById(R.id.recibo_nepos_gate2all);
        this.tid = this.findViewById(R.id.recibo_nepos_tid);
        this.numeroAutorizacao = this.findViewById(R.id.recibo_nepos_numero_autorizacao);

        Intent intent = this.getIntent();
        // Receipt fields are copied only when a launching intent is present.
        if (intent != null) {
            this.recibo = intent.getParcelableExtra("recibo");

            this.cartaoDestaque.setText(this.recibo.cardNumber);
            this.saidaAteDestaque.setText(this.recibo.exitUntil);
            this.nomeEstabelecimento.setText(this.recibo.establishmentName);
            // The address row is hidden when the address is null or empty. The other fields are
            // set even when their values are empty.
            if (this.recibo.establishmentAddress != null && !this.recibo.establishmentAddress.isEmpty()) {
                this.enderecoEstabelecimento.setText(this.recibo.establishmentAddress);
                this.enderecoEstabelecimento.setVisibility(View.VISIBLE);
            } else {
                this.enderecoEstabelecimento.setVisibility(View.GONE);
            }
            this.ccmEstabelecimento.setText(this.recibo.ccm);
            this.cnpjEstabelecimento.setText(this.recibo.establishmentCnpj);
            this.ieEstabelecimento.setText(this.recibo.establishmentStateRegistration);
            this.rps.setText(this.recibo.rpsNumber);
            this.serie.setText(this.recibo.series);
            this.operador.setText(this.recibo.operator);
            this.cartao.setText(this.recibo.cardNumber);
            this.codBarras.setText(this.recibo.barcode);
            // Date and time arrive as separate fields and are joined with a single space into one
            // label.
            this.dataPagamento.setText(this.recibo.paymentDate + " " + this.recibo.paymentTime);
            this.dataEntrada.setText(this.recibo.entryDate + " " + this.recibo.entryTime);
            this.saidaAte.setText(this.recibo.exitUntil);
            this.periodoTotal.setText(this.recibo.totalPeriod);
            // Amounts are shown as given after a plain "R$ " prefix, with no number formatting.
            // For example, an amount "12,50" shows as "R$ 12,50".
            this.valorPago.setText("R$ " + this.recibo.amountPaid);
            this.valorTotal.setText("R$ " + this.recibo.total);
            this.gate2all.setText(this.recibo.gatewayName);
            // tid and authorizationCode are inserted into string resources with placeholders
            // instead of being shown raw.
            this.tid.setText(this.getString(R.string.recibo_tid, this.recibo.tid));
            this.numeroAutorizacao.setText(this.getString(R.string.recibo_numero_autorizacao, this.recibo.authorizationCode));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just finishes this screen and returns to whichever screen started it.
        this.finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag picks the analytics screen: ga_comprovante_estacionamento for parking receipts
        // and ga_extrato otherwise. This runs on every resume, so each return to the screen
        // reports again.
        if (this.recibo.comprovanteEstacionamento) {
            EventReporter.reportEvent(this, this.getString(R.string.ga_comprovante_estacionamento), null);
        } else {
            EventReporter.reportEvent(this, this.getString(R.string.ga_extrato), null);
        }
    }
}
