/*
 * Looks up a parking ticket by a number that is typed into a field or filled in by a barcode scan
 * inherited from BarcodeFragment. consultarTicket validates the number, reports an analytics event
 * and starts a ParkingQueryTask with the user code and token from MBFrameworkNEPOS, behind a
 * non-cancelable progress dialog. The task answers through the RequestListener callbacks. On
 * success it sends metrics when a tracking id is set, opens PagarTicketNEPOSActivity with the
 * ParkingInfo and clears the field. On error it chooses a message and shows it in a toast. The
 * dialog and the running task are shared fields, and onDestroy tears them down.
 */
package br.com.ralratro.frameworknepos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ralratro.frameworknepos.analytics.EventReporter;
import br.com.ralratro.frameworknepos.api.ApiRequestTask;
import br.com.ralratro.frameworknepos.api.MetricsRequest;
import br.com.ralratro.frameworknepos.api.ParkingQueryTask;
import br.com.ralratro.frameworknepos.api.RequestListener;
import br.com.ralratro.frameworknepos.modelo.ParkingInfo;

/**
 * Fragmento responsável pela consulta de tickets do Estacionamento.
 */
public final class ConsultaTicketFragment extends BarcodeFragment implements RequestListener {

    private EditText numeroTicket;
    private ProgressDialog progressDialog;

    /**
     * Holds the current lookup so that onDestroy can cancel it. Each new lookup replaces it.
     */
    private ParkingQueryTask consulta;

    /**
     * Decides whether the scan controls are shown. It is read again from the host activity's
     * manifest meta-data on every onCreateView.
     */
    private boolean escanearDisponivel;

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.estacionamento_nepos_frag, container, false);

        try {
            // The host activity's ESCANEAR_DISPONIVEL meta-data flag controls scanning. Any
            // exception here, including a null metaData bundle, falls back to true, so the scan
            // controls stay visible.
            ActivityInfo ai = this.getActivity().getPackageManager().getActivityInfo(this.getActivity().getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            Bundle bundle = ai.metaData;
            this.escanearDisponivel = bundle.getBoolean("ESCANEAR_DISPONIVEL", true);
        } catch (Exception ex) {
            this.escanearDisponivel = true;
        }

        this.numeroTicket = view.findViewById(R.id.estacionamento_nepos_numero_ticket);
        // Refills the field with the last scanned value when the view is recreated.
        this.numeroTicket.setText(this.barcodeValue);

        Button consultarTicket = view.findViewById(R.id.estacionamento_nepos_consultar_ticket);
        consultarTicket.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                ConsultaTicketFragment.this.consultarTicket();
            }
        });

        if (!this.escanearDisponivel) {
            view.findViewById(R.id.estacionamento_nepos_layout_escanear).setVisibility(View.GONE);
        } else {
            LinearLayout layoutEscanear = view.findViewById(R.id.estacionamento_nepos_layout_escanear);
            layoutEscanear.setVisibility(View.VISIBLE);

            Button botaoScanner = view.findViewById(R.id.estacionamento_nepos_scanner_ticket);
            botaoScanner.setOnClickListener(new View.OnClickListener() { // Scanner de codigo de barras
                @Override
                public final void onClick(View v) {
                    // Reports this tap before calling scanBarcode, which reports its own scan
                    // event as well.
                    EventReporter.reportEvent(ConsultaTicketFragment.this.getContext(),
                            ConsultaTicketFragment.this.getString(R.string.ga_estacionamento),
                            ConsultaTicketFragment.this.getString(R.string.ga_escanear_codigo_barras));

                    ConsultaTicketFragment.this.scanBarcode();
                }
            });
        }

        return view;
    }

    @Override
    public final void conexaoRetornouComSucesso(ApiRequestTask task) {
        // The dialog is created in iniciarConsulta, which runs before the task is started.
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        EventReporter.reportEvent(this.getContext(),
                this.getString(R.string.ga_estacionamento),
                this.getString(R.string.ga_sucesso_ao_consultar_ticket),
                null,
                "" + this.numeroTicket.getText());

        ParkingInfo parkingInfo = (ParkingInfo) task.result;

        // Metrics are sent only when a non-empty tracking id is configured. Here the ticket number
        // comes from the returned ParkingInfo, while the error path uses the text typed in the
        // field.
        if (MBFrameworkNEPOS.getInstance(this.getContext()).getTrackingId() != null && !MBFrameworkNEPOS.getInstance(this.getContext()).getTrackingId().isEmpty()) {
            new MetricsRequest(this.getContext(), task, "consulta_ticket", MBFrameworkNEPOS.getInstance(this.getContext()).getCodigoNEPOS(), parkingInfo.numeroTicket).start();
        }

        Intent intent = new Intent(this.getContext(), PagarTicketNEPOSActivity.class);
        intent.putExtra("ticketNEPOS", parkingInfo);
        this.startActivity(intent);

        // Clears both barcodeValue and the field after starting the payment screen, so coming back
        // here starts with an empty ticket number.
        this.clearBarcode();
    }

    @Override
    public final void conexaoRetornouComErro(ApiRequestTask task) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        String mensagemErro = this.getString(R.string.erro_conexao_consultar_ticket);
        // Em caso de erro 422, apresenta a mensagem do proprio erro, se houver
        if (task.error.codigo == -422) {
            if (!task.error.getMensagem().equalsIgnoreCase("")) {  //$NON-NLS-1$
                mensagemErro = task.error.getMensagem();
            }
        } else if (task.error.codigo == -401) {
            mensagemErro = this.getString(R.string.erro_sessao_expirada);
        }

        if (MBFrameworkNEPOS.getInstance(this.getContext()).getTrackingId() != null && !MBFrameworkNEPOS.getInstance(this.getContext()).getTrackingId().isEmpty()) {
            MetricsRequest metricsRequest = new MetricsRequest(this.getContext(), task, "consulta_ticket", MBFrameworkNEPOS.getInstance(this.getContext()).getCodigoNEPOS(), this.numeroTicket.getText().toString());
            metricsRequest.hasError = true;
            metricsRequest.errorLabel = mensagemErro;
            metricsRequest.start();
        }

        // Centred, like the empty-number toast in isValid.
        Toast toast = Toast.makeText(this.getActivity(), mensagemErro, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        // The analytics event carries the raw error message, even when a different text was shown
        // to the user.
        EventReporter.reportEvent(this.getContext(),
                this.getString(R.string.ga_estacionamento),
                this.getString(R.string.ga_erro_ao_consultar_ticket),
                task.error.getMensagem(),
                "" + this.numeroTicket.getText());
    }

    @Override
    protected final void onBarcodeResult() {
        // Only a non-empty scan overwrites the field, but the lookup runs in either case. If the
        // field is empty, isValid rejects it with a toast.
        if (this.barcodeValue != null && this.barcodeValue.length() > 0) {
            this.numeroTicket.setText(this.barcodeValue);
        }

        this.consultarTicket();
    }

    @Override
    protected final void clearBarcode() {
        // Resetting barcodeValue to an empty string also affects captureType on the next lookup:
        // any non-empty typed number differs from it and counts as typed.
        super.clearBarcode();

        this.numeroTicket.setText("");
    }

    @Override
    protected final boolean isValid(String valor) {
        // Only an empty string is rejected. Whitespace or any other content passes and goes to the
        // query.
        if (valor.length() == 0) {
            Toast toast = Toast.makeText(this.getActivity(), R.string.numero_ticket_vazio, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return false;
        }

        return true;
    }

    public final void consultarTicket() {
        if (!this.isValid(this.numeroTicket.getText().toString())) {
            return;
        }

        EventReporter.reportEvent(this.getContext(),
                this.getString(R.string.ga_estacionamento),
                this.getString(R.string.ga_consultar_cartao),
                null,
                "" + this.numeroTicket.getText());

        this.iniciarConsulta();
    }

    private void iniciarConsulta() {
        String msg = this.getString(R.string.consultando);
        // The indeterminate, non-cancelable dialog blocks input until a callback or onDestroy
        // dismisses it.
        this.progressDialog = ProgressDialog.show(this.getActivity(), null, msg, true);
        this.progressDialog.setCancelable(false);

        MBFrameworkNEPOS core = MBFrameworkNEPOS.getInstance(this.getActivity());

        this.consulta = new ParkingQueryTask(this.getActivity(), this);
        // The user code and token are read from the MBFrameworkNEPOS singleton at the moment of
        // each lookup.
        this.consulta.userId = core.getCodigoNEPOS();
        this.consulta.token = core.getTokenNEPOS();
        this.consulta.cardNumber = this.numeroTicket.getText().toString();
        // 1 quando o numero foi digitado, 0 quando veio do leitor de codigo de barras
        this.consulta.captureType = !this.numeroTicket.getText().toString().equalsIgnoreCase(this.barcodeValue) ? 1 : 0;

        // The comparison ignores case. A scanned "ABC123" left untouched gives captureType 0,
        // while editing it to "ABC124" gives 1.
        this.consulta.start();
    }

    @Override
    public final void onDestroy() {
        // Cancels any lookup still running when the fragment is destroyed and drops the reference.
        if (this.consulta != null) {
            this.consulta.cancel(true);
            this.consulta = null;
        }
        // A cancelled query runs neither callback, so its dialog is dismissed here.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        super.onDestroy();
    }
}
