/*
 * Shows the parking screen for the shopping passed in the host activity's "extras" and starts
 * MBFrameworkNEPOS for it. onCreateView picks the unavailable layout for every shopping id but 1,
 * for a visitor with no stored user, and for a user with no document. Otherwise it sets the garage
 * and tracking ids, starts the framework with the user's name and document, and wires the pay
 * button. The framework reports back through the listener methods below; sucessoAoAutenticar
 * stores token, code and key, which a later start(true) reuses as a session.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.MyApplication;
import am4.almeidajr.ProfileActivity;
import am4.almeidajr.R;
import am4.almeidajr.GlobalVar;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.danh32.fontify.Button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.MBFrameworkNEPOSAnalyticsListener;
import br.com.ralratro.frameworknepos.MBFrameworkNEPOSListener;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Classe TIPO_FRAGMENT do Estacionamento
 *
 */
public class ParkingFragment extends Fragment implements MBFrameworkNEPOSListener, MBFrameworkNEPOSAnalyticsListener {

    // VARIAVEIS GLOBAIS
    private User user;
    /**
     * trackingID is set in onCreateView. token, code and key stay null until sucessoAoAutenticar
     * fills them. name and document hold the user's data read just before the first start.
     */
    private String
            trackingID,
            code,
            key,
            token,
            name,
            document;

    /**
     * Stays 0 when the shopping id matches no case of the switch.
     */
    private int garageID;

    // CONTRUTOR VAZIO
    public ParkingFragment() {}


    /**
     * Metodo que ira cria a tela
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull throws if the fragment has no activity; the shopping itself is read from
        // the intent extra "extras".
        Shopping shopping = (Shopping) Objects.requireNonNull(getActivity()).getIntent().getSerializableExtra("extras");

        // The hour and minute are taken at a fixed GMT-03:00 offset and are only logged.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-03:00"));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        Log.d("Time/Tests", String.format("hour: %d, minute: %d", hour, minute));

        Log.d("Shopping/Shopping", ""+shopping.getId());

        // Only shopping id 1 goes on to the parking screen; any other id gets the unavailable
        // layout and its header image.
        if (shopping.getId() != 1) {
            View v = inflater.inflate(R.layout.fragment_parking_unavailable, container, false);
            attachImg(v);
            return v;
        } else {
            View v = inflater.inflate(R.layout.fragment_parking, container, false);
            // A null user is taken to mean a visitor; that case is handled in the outer else
            // below.
            this.user = GlobalVar.getUser();
            Log.d("User/Parking", new Gson().toJson(user));
            if (this.user != null) {
                String document = this.user.getDocument();
                // A null or empty document cannot be sent as the client's CPF, so the user is
                // asked to update the profile instead.
                if (document == null || document.isEmpty() || document.equals("")) {
                    Log.d("User", "Document is null");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);

                            Activity activity = getActivity();
                            // Starts the profile screen and finishes the host activity, so going
                            // back does not return to this screen.
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                    builder.setMessage("Por Favor atualize seu cadastro para aproveitar as novas funcionalidades");
                    builder.setTitle("Cadastro");
                    builder.show();
                    // The unavailable layout is returned while the dialog is up, and the framework
                    // is never started on this path.
                    v = inflater.inflate(R.layout.fragment_parking_unavailable, container, false);
                    attachImg(v);
                    return v;
                } else {
                    Log.d("User", "Document Correct");
                }
            } else {
                // A visitor has no stored user: the login alert and the unavailable layout.
                Alert.show(getActivity(), false, getString(R.string.login_required), 3000);
                v = inflater.inflate(R.layout.fragment_parking_unavailable, container, false);
                attachImg(v);
                return v;
            }

            this.name = this.user.getName();
            // Dots and hyphens are removed, so "123.456.789-09" becomes "12345678909" before it is
            // set as the client's CPF.
            this.document = this.user.getDocument().replaceAll("\\.|-", "");

            // This branch is reached only when the id is 1, so case 1 supplies the tracking and
            // garage ids used below.
            if (shopping != null) {
                switch (shopping.getId()) {
                    case 1:
                        this.trackingID = "16520ec2-6106-43c9-a709-ece1abd01e94";
                        this.garageID = 262;
                        break;

                    case 2:
                        this.trackingID = "6642326a-44f7-4fa9-9191-986f84727aa4";
                        this.garageID = 260;
                        break;

                    case 3:
                        this.trackingID = "ddae7e35-ca60-4759-8334-565861cf45aa";
                        this.garageID = 265;
                        break;

                    case 4:
                        this.trackingID = "638d838a-dd76-4c7a-bdac-dcde731a5950";
                        this.garageID = 264;
                        break;

                    case 5:
                        this.trackingID = "918aeea2-54f4-41aa-88ec-57f860c4921e";
                        this.garageID = 263;
                        break;

                    case 6:
                        this.trackingID = "4bf4ee80-5a5b-42da-864e-57c818bc9a29";
                        this.garageID = 261;
                        break;
                }
            }

            // The framework starts right away with the client data, before the layout is returned.
            // No saved session is used, because loadSession is false.
            start(false);
            // customView also loads the header image and binds the pay button.
            return customView(v);
        }
    }


    /**
     * Metodo auxiliar para colocar a imagem
     */
    private void attachImg(View v) {
        Shopping shopping = (Shopping) Objects.requireNonNull(getActivity()).getIntent().getSerializableExtra("extras");

        // SETANDO IMAGEM DO HEADER
        if (shopping != null)
            MyApplication.mPicasso.load(shopping.getShopping_picture()).placeholder(R.drawable.ic_placeholder).into((ImageView) v.findViewById(R.id.img_header_parking));
    }


    /**
     * Atribuindo valores no componentes personalizados atraves do layout
     */
    private View customView(View v) {
        attachImg(v);
        Button payParkingButton = v.findViewById(R.id.add_offer_related);
        payParkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the framework with loadSession true, so the session from
                // sucessoAoAutenticar is used once token and key are set.
                ParkingFragment.this.start(true);
            }
        });

        return v;
    }

    /**
     * Criando o cliente nepos passando as informações do usuario
     * @return Cliente Nepos
     */
    private MBClienteNEPOS createClientNepos() {
        final MBClienteNEPOS clienteNepos = new MBClienteNEPOS();
        clienteNepos.setNome(this.name);
        clienteNepos.setCPF(this.document);
        return clienteNepos;
    }


    /**
     * Retornando o objeto do framework Nepos ja com os ouvintes de resultados da requisição
     * @return Framework Nepos Start
     */
    private MBFrameworkNEPOS createFrameworkNepos() {
        //Obter instância do FrameworkNEPOS
        final MBFrameworkNEPOS frameworkNEPOS = MBFrameworkNEPOS.getInstance(Objects.requireNonNull(getActivity()));
        // Registers this fragment for both result and analytics callbacks, so they land in the
        // overrides below.
        frameworkNEPOS.setListener(this);
        frameworkNEPOS.setAnalyticsListener(this);
        return frameworkNEPOS;
    }

    /**
     * Iniciando o framework Nepos
     */
    private void start(Boolean loadSession) {
        Log.d("Nepos", "Start Nepos Framework");
        Log.d("Nepos", String.format("garage ID: %s, tracking ID: %s", this.garageID, this.trackingID));
        try {
            // A session start needs token and key from a successful authentication. Without them,
            // including on the first call, a new client is built from name and document.
            if (loadSession && this.token != null && this.key != null && this.token != null) {
                Log.d("Nepos", "Iniciando com sessão");
                createFrameworkNepos().iniciar(this.garageID, this.token, this.key, this.code, this.trackingID);
            } else {
                createFrameworkNepos().iniciar(this.garageID, createClientNepos(), this.trackingID);
            }
        } catch (Exception e) {
            // Any exception from iniciar is only logged, and the inflated screen stays as it is.
            Log.e("Nepos", e.getMessage());
        }
    }

    /**
     * Método que indica qual tela está sendo exibida no momento.
     * Obs: o 2° parâmetro do método indica se já possui um ticket salvo
     */
    @Override
    public void exibiuTela(String pagina, boolean iniciou, String categoria, String rotulo) {
        // According to the method's doc, iniciou true means a ticket is already saved.
        if (iniciou)
            Log.d("Nepos", "Ticket save");

        Log.d("Nepos", String.format("Screen: %s | Code: %s | ticket: %s", pagina, categoria, rotulo));
    }

    /**
     * Método que ira indicar qual evento está sendo realizado no momento.
     */
    @Override
    public void realizouEvento(String categoria, String acao, String rotulo, boolean interacao, String nomeExecucao, String valor) {
        // Of all the event fields, only the action is logged.
        Log.d("Nepos", String.format("Event: %s", acao));
    }

    /**
     * Método que indica qual código o usuário autencitcou ao fazer o login
     */
    @Override
    public void sucessoAoAutenticar(String token, String code, String key) {
        // The three values are kept for the next start(true), which passes them back to iniciar.
        this.token = token;
        this.code = code;
        this.key = key;
        Log.d("Nepos", String.format("Success In Authenticating. Receive: Code = %s", code));
    }

    /**
     * A payment failure is only logged; nothing is shown to the user.
     */
    @Override
    public void erroAoRealizarPagamento(String message) {
        Log.e("Nepos", message);
    }

    /**
     * An authentication failure is only logged, so token, code and key keep any earlier values.
     */
    @Override
    public void erroAoAutenticar(String message) {
        Log.e("Nepos", message);
    }

    /**
     * Pagamento realizado com sucesso; os parâmetros não estão sendo utilizados
     */
    @Override
    public void sucessoAoRealizarPagamento(String numeroTicket, String valorPago, String valorTotal,
                                           String dataPagamento, String horaPagamento, String dataEntrada,
                                           String horaEntrada, String saidaAte, String periodoTotal,
                                           String tid, String numeroAutorizacao, String cartao) {

    }

    /**
     * Método que indica qual a bandeira do cartão o usuário colocou ao selecionar o cartão para ser gravado
     */

    @Override
    public void cartaoGravadoComBandeira(String cartaoMascarado, String bandeira) {

    }

}
