/*
 * Asks the user to authorize parking payment, then creates or logs in the NEPOS account of the
 * client registered in MBFrameworkNEPOS. onClickAutorizar sends an AddUserTask with an e-mail and
 * a password both derived from the client's CPF. On error -423 the same derived pair is sent in a
 * LoginTask. Success from either task stores key, code and token in the singleton, tells the host
 * listener and finishes with RESULT_OK, which EstacionamentoActivity uses to show its fragment.
 * Other errors from either task go to the listener and to an alert whose button closes the screen
 * with the default canceled result.
 */
package br.com.ralratro.frameworknepos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.ralratro.frameworknepos.analytics.DocumentUtils;
import br.com.ralratro.frameworknepos.analytics.EventReporter;
import br.com.ralratro.frameworknepos.api.AddUserTask;
import br.com.ralratro.frameworknepos.api.ApiRequestTask;
import br.com.ralratro.frameworknepos.api.LoginTask;
import br.com.ralratro.frameworknepos.api.RequestListener;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;

import java.util.HashMap;

public class IntervencaoNEPOSActivity extends ThemedActivity implements RequestListener {

    protected ProgressDialog progressDialog;
    protected AddUserTask conexaoAutorizacao;
    protected LoginTask conexaoAutenticacao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intervencao_nepos);

        TextView titulo = findViewById(R.id.instrucao_titulo);
        titulo.setTypeface(Typeface.createFromAsset(getAssets(), "fontes/WorkSans-SemiBold.ttf"));
        String tituloTexto = getString(R.string.intersecao_nepos_titulo);
        SpannableString spannableString = new SpannableString(tituloTexto);
        String mensagem = getString(R.string.pagamento_de_estacionamento);
        // Colors only the part of the title equal to pagamento_de_estacionamento. For a title
        // "Authorize parking payment" and message "parking payment", the span runs from index 10
        // to 25. The title must contain the message, or indexOf yields -1 and the range is
        // invalid.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color
                .mb_iteracao_normal)), tituloTexto.indexOf(mensagem), tituloTexto.indexOf
                (mensagem) + mensagem.length(), 0);
        titulo.setText(spannableString);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventReporter.reportEvent(this, getString(R.string
                .ga_intervencao_parceiro_estacionamento), null);
    }

    @Override
    public void onBackPressed() {
        // Logged before super, since the back press finishes the screen with the default canceled
        // result and EstacionamentoActivity then closes too.
        EventReporter.reportEvent(this, getString(R.string
                .ga_intervencao_parceiro_estacionamento), getString(R.string.ga_cancelar));
        super.onBackPressed();
    }

    @Override
    public void conexaoRetornouComSucesso(ApiRequestTask task) {
        // Dismisses the dialog shown by onClickAutorizar or by the login retry.
        fecharProgresso();

        EventReporter.reportEvent(this, getString(R.string.ga_intervencao_parceiro_estacionamento),
                getString(R.string.ga_cliente_autenticado_com_sucesso));

        // Covers both tasks this screen starts; a success from any other task type is ignored.
        if (task instanceof LoginTask || task instanceof AddUserTask) {
            HashMap<String, String> dados = (HashMap<String, String>) task.result;

            // Stored in the singleton before finishing, so verificarAutenticacao finds all three
            // when EstacionamentoActivity gets RESULT_OK.
            MBFrameworkNEPOS.getInstance(this).setChaveNEPOS(dados.get("chave"));
            MBFrameworkNEPOS.getInstance(this).setCodigoNEPOS(dados.get("codigo"));
            MBFrameworkNEPOS.getInstance(this).setTokenNEPOS(dados.get("token"));
            // The host listener must be set before this point, as getListener() is used without a
            // null check.
            MBFrameworkNEPOS.getInstance(this).getListener().sucessoAoAutenticar(dados.get
                    ("token"), dados.get("codigo"), dados.get("chave"));

            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiRequestTask task) {
        fecharProgresso();

        // LoginTask errors go straight to the alert. AddUserTask errors either retry as a login
        // (-423) or fall through to the alert. Errors from any other task are ignored.
        if (!(task instanceof LoginTask)) {
            if (!(task instanceof AddUserTask)) {
                return;
            }
            // Cliente já existente: autentica com os dados derivados do CPF
            if (task.error.codigo == -423) {
                EventReporter.reportEvent(this, getString(R.string
                                .ga_intervencao_parceiro_estacionamento),
                        getString(R.string.ga_cliente_existente));
                // A new non-cancellable dialog covers the login retry, replacing the reference to
                // the one dismissed above.
                progressDialog = ProgressDialog.show(this, null, getString
                        (R.string.autenticando), true);
                progressDialog.setCancelable(false);
                MBClienteNEPOS cliente = MBFrameworkNEPOS.getInstance(this).getMBClienteNEPOS();
                // Uses the same CPF derivation as onClickAutorizar, so both requests send the same
                // e-mail and password.
                conexaoAutenticacao = new LoginTask(this, this, gerarEmail(cliente.getCPF()), gerarSenha(cliente.getCPF()));
                conexaoAutenticacao.start();
                return;
            }
        }

        String erro = task.error.getMensagem();
        // The server's message goes to the host listener only; the alert shows a fixed text.
        MBFrameworkNEPOS.getInstance(this).getListener().erroAoAutenticar(erro);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alerta_erro_autorizacao_nepos ))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickAutorizar(View v) {
        EventReporter.reportEvent(this, getString(R.string
                        .ga_intervencao_parceiro_estacionamento),
                getString(R.string.ga_autorizar), "");
        progressDialog = ProgressDialog.show(this, null, getString(R.string.autenticando), true);
        progressDialog.setCancelable(false);
        MBClienteNEPOS cliente = MBFrameworkNEPOS.getInstance(this).getMBClienteNEPOS();
        // cliente is the one given to iniciar(garagem, cliente, trackingId); the token-based
        // iniciar leaves it null.
        if (cliente != null) {
            conexaoAutorizacao = new AddUserTask(this, this, cliente,
                    gerarEmail(cliente.getCPF()), gerarSenha(cliente.getCPF()));
            conexaoAutorizacao.start();
        }
    }

    public void onClickCancelar(View v) {
        finish();
    }

    // Senha derivada do CPF: trecho do SHA-1 do CPF com um sufixo fixo
    private static String gerarSenha(String cpf) {
        // The CPF plus a fixed suffix is hashed. The characters at indices 2 to 7 of the digest
        // string form a six-character password. A null digest, or one of 8 characters or fewer,
        // yields null.
        String pass = cpf + "parkvendor.sdk.pass";
        String passSHA1 = DocumentUtils.sha1(pass);
        if (passSHA1 != null && passSHA1.length() > 8) {
            return passSHA1.substring(2, 8);
        } else {
            return null;
        }
    }

    private void fecharProgresso() {
        // Assumes progressDialog was shown before any task could report back.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static String gerarEmail(String cpf) {
        // Deterministic, so AddUserTask and LoginTask send the same address for a given CPF.
        return cpf + "@parkvendor.example";
    }

    @Override
    public void onDestroy() {
        // Cancels whichever of the two tasks is still running when the screen goes away.
        if (conexaoAutorizacao != null) {
            conexaoAutorizacao.cancel(true);
            conexaoAutorizacao = null;
        }
        if (conexaoAutenticacao != null) {
            conexaoAutenticacao.cancel(true);
            conexaoAutenticacao = null;
        }
        super.onDestroy();
    }
}
