/*
 * Process-wide entry point of the SDK: a lazily created singleton holding the client, credentials,
 * garage id, tracking id and the host's listeners, which the activities read and write. Both
 * public iniciar overloads validate their input and call the private iniciar. It stores
 * everything, starts a FrameworkRegistrationTask and opens EstacionamentoActivity at once, unless
 * SharedPreferences marks this garage as blocked. The task's callbacks maintain that per-garage
 * flag: success clears it and opens the parking screen if it had been blocked, and a 403 sets it.
 * When the garage is already blocked, a 403 or status 0 also notifies the listener.
 */
package br.com.ralratro.frameworknepos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.ralratro.frameworknepos.api.ApiRequestTask;
import br.com.ralratro.frameworknepos.api.FrameworkRegistrationTask;
import br.com.ralratro.frameworknepos.api.RequestListener;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;

import java.net.HttpURLConnection;

public class MBFrameworkNEPOS implements RequestListener {

    /**
     * Context from the first getInstance call; later calls with other contexts keep this one.
     */
    private Context context;
    private String trackingId;
    private String tokenNEPOS;
    private String codigoNEPOS;
    private String chaveNEPOS;
    private MBClienteNEPOS cliente;

    private MBFrameworkNEPOSListener listener;
    private MBFrameworkNEPOSAnalyticsListener analyticsListener;

    private FrameworkRegistrationTask conexaoBloqueioGaragem;
    private int garagem;

    private static MBFrameworkNEPOS instance;

    private MBFrameworkNEPOS(Context context) {
        this.context = context;
    }

    /**
     * A null context throws even when an instance already exists; otherwise the existing instance
     * is returned unchanged.
     */
    public static MBFrameworkNEPOS getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "Context não pode ser nulo.");
        }

        if (instance == null) {
            instance = new MBFrameworkNEPOS(context);
        }
        return instance;
    }

    private void iniciar(int garagem, MBClienteNEPOS cliente, String token, String chave, String
            codigo, String trackingId) {
        // Only positive garage ids pass, so 0 and negative values throw.
        if (garagem <= 0) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "Id garagem está com valor menor que zero.");
        }
        // trackingId must also be non-null, since isEmpty on null throws NullPointerException.
        if (trackingId.isEmpty()) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "TrackingId está vazio.");
        }
        this.cliente = cliente;
        this.trackingId = trackingId;
        this.garagem = garagem;
        this.tokenNEPOS = token;
        this.codigoNEPOS = codigo;
        this.chaveNEPOS = chave;

        // This object is the listener, so the task's outcome lands in conexaoRetornouComSucesso or
        // conexaoRetornouComErro below.
        conexaoBloqueioGaragem = new FrameworkRegistrationTask(context, this, this);
        conexaoBloqueioGaragem.start();

        // Read right after start(), so the decision uses the flag saved by an earlier run for this
        // garage. A garage blocked last time waits for the task's success before the screen opens.
        if (!isGaragemBloqueada()) {
            irParaEstacionamento();
        }
    }

    private void irParaEstacionamento(){
        Intent intent = new Intent(context, EstacionamentoActivity.class);
        // SINGLE_TOP avoids a second copy when EstacionamentoActivity is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.context.startActivity(intent);
    }

    private void bloqueiaGaragem(boolean bloqueado) {
        SharedPreferences preferences = context.getSharedPreferences
                (context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE);
        // Flags are keyed by the garage id as text, for example garage 42 under "42", so each
        // garage is blocked separately.
        preferences.edit().putBoolean(String.valueOf(garagem), bloqueado).apply();
    }

    private boolean isGaragemBloqueada() {
        SharedPreferences preferences = context.getSharedPreferences
                (context.getString(R.string.shared_pref_bloqueio_gragem), Context.MODE_PRIVATE);
        return preferences.getBoolean(String.valueOf(garagem), false);
    }

    public void iniciar(int garagem, String token, String chave, String codigo, String trackingId)
    {
        // All three credentials are required, so EstacionamentoActivity skips the intervention for
        // this entry point.
        if (token == null || chave == null || codigo == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "Token, chave e código do usuário devem ser preenchidos.");
        } else {
            iniciar(garagem,null, token, chave, codigo, trackingId);
        }
    }

    public void iniciar(int garagem, MBClienteNEPOS cliente, String trackingId) {

        if (cliente == null) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "Cliente está nulo.");

        } else if (cliente.getNome() == null || cliente.getNome().length() == 0 || cliente.getCPF
                () == null || cliente.getCPF().length() == 0) {
            throw new IllegalArgumentException("Não foi possível iniciar o MBFrameworkNEPOS. " +
                    "Nome e/ou cpf do cliente devem ser preenchidos.");
        } else {
            // Credentials start as null, so EstacionamentoActivity sends the user to the
            // intervention to obtain them.
            iniciar(garagem, cliente, null, null, null, trackingId);
        }
    }

    @Override
    public void conexaoRetornouComSucesso(ApiRequestTask task) {
        // Só abre aqui a garagem que estava bloqueada; a liberada já foi aberta em iniciar
        boolean estavaBloqueada = isGaragemBloqueada();
        // The flag is read before being cleared; clearing first would lose whether the screen
        // still has to open.
        bloqueiaGaragem(false);
        if (estavaBloqueada) {
            irParaEstacionamento();
        }
    }

    @Override
    public void conexaoRetornouComErro(ApiRequestTask task) {
        // For a garage already blocked, a 403 or status 0 keeps it blocked and tells the host;
        // other statuses change nothing.
        if (isGaragemBloqueada()) {

            if (task.statusCode == HttpURLConnection.HTTP_FORBIDDEN ||
                task.statusCode == 0){
                bloqueiaGaragem(true);
                // listener must have been set with setListener before iniciar, as it is used here
                // without a null check.
                listener.erroAoAutenticar("Não foi possível iniciar o MBFrameworkNEPOS. " +
                        "Garagem Bloqueada.");
            }
        } else {
            // For an unblocked garage a 403 only blocks future starts; the screen opened in
            // iniciar stays open.
            if (task.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                bloqueiaGaragem(true);
            }
        }
    }

    public void setListener(MBFrameworkNEPOSListener listener) {
        this.listener = listener;
    }

    public MBFrameworkNEPOSListener getListener() {
        return listener;
    }

    public MBFrameworkNEPOSAnalyticsListener getAnalyticsListener() {
        return analyticsListener;
    }

    public void setAnalyticsListener(MBFrameworkNEPOSAnalyticsListener analyticsListener) {
        this.analyticsListener = analyticsListener;
    }

    public MBClienteNEPOS getMBClienteNEPOS() {
        return cliente;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public int getGaragem() {
        return garagem;
    }

    public String getTokenNEPOS() {
        return tokenNEPOS;
    }

    public void setTokenNEPOS(String token) {
        this.tokenNEPOS = token;
    }

    public String getCodigoNEPOS() {
        return codigoNEPOS;
    }

    public void setCodigoNEPOS(String codigo) {
        this.codigoNEPOS = codigo;
    }

    public String getChaveNEPOS() {
        return chaveNEPOS;
    }

    public void setChaveNEPOS(String chave) {
        this.chaveNEPOS = chave;
    }
}
