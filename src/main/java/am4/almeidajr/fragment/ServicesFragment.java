package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.ServiceAdapter;
import am4.almeidajr.model.Service;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.EditText;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe TIPO_FRAGMENT de Serviços
 *
 */
public class ServicesFragment extends Fragment implements TextWatcher, OnTaskCompleted {

    // VARIAVEIS GLOBAIS
    private static final String TAG = ServicesFragment.class.getSimpleName();
    private EditText inputSearch;
    private ListView listView;
    private List<Service> serviceList = new ArrayList<>();
    private ServiceAdapter adapter;
    /**
     * Dismissed in processFinish on both the error path and the success path.
     */
    private Progress progress;


    // CONTRUTOR VAZIO
    public ServicesFragment() { }

    /**
     * Metodo que irá criar a tela
     *
     * @param inflater Inflator
     * @param container Container
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_services, container, false);

        // REGISTRO DE EVENTOS FIREBASE
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Serviços", "Serviços");

        // REGISTRO DE VAR LOCAIS
        Shopping shopping = (Shopping) this.getActivity().getIntent().getSerializableExtra("extras");

        // SETANDO IMAGEM DO HEADER
        ((ImageView) v.findViewById(R.id.img_header_services)).setImageResource(R.drawable.servicos_header);

        // REGISTRO DE ELEMENTOS GRAFICOS
        this.inputSearch = v.findViewById(R.id.edt_input_search);
        this.inputSearch.addTextChangedListener(this);

        v.findViewById(R.id.btn_dismiss_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompomentUtil.dismissKeyboard(getActivity());
            }
        });

        this.listView = v.findViewById(R.id.list_services);

        // RESGISTRANDO O LOAD DE PROCESSO
        this.progress = Progress.show(this.getActivity(), this.getString(R.string.load_dialog), true, false, null);

        // CONECTANDO AO WEBSERVICE
        VolleyConnection vcon = new VolleyConnection(getActivity());
        // The delegate is set before connWs so that processFinish receives the response.
        vcon.delegate = this;
        // GET SERVICOS DO SHOPPING
        vcon.connWs(String.format("https://shoppings.example/api/shopping/%s/services", shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        return v;
    }

    /**
     * Metodo que ira pupular a lista de serviços
     *
     * @param serviceList List
     */
    private void pupulateList(List<Service> serviceList) {
        // PASSANDO ADAPTER COM LISTA DE SERVIÇOS E POPULANDO LAYOUT
        this.adapter = new ServiceAdapter(this.getActivity(), serviceList);
        this.listView.setAdapter(adapter);
        // The height is set from the rows, and it is recalculated whenever the adapter or the
        // filter changes.
        CompomentUtil.setListViewHeightBasedOnChildren(this.listView);
    }

    /**
     * Metodo para capturar o texto inserido no edit text
     *
     * @param s CharSequence
     * @param start int
     * @param before int
     * @param count int
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No adapter until a list has been shown (the reply not yet in, or it failed).
        if (this.adapter != null)
            this.adapter.getFilter().filter(s);
    }


    /**
     * Metodo para capturar itens feitos depois da ediçã no edit text
     *
     * @param s Editable
     */
    @Override
    public void afterTextChanged(Editable s) {
        // When the search box is emptied, a new adapter is built from the full list instead of
        // relying on the filter.
        if (this.inputSearch.getText().length() == 0)
            pupulateList(this.serviceList);
        CompomentUtil.setListViewHeightBasedOnChildren(this.listView);
    }


    /**
     * Metodo que trás o retorno do webservice
     *
     * @param out Resposta o Webservice
     * @param requestTag String representando TAG do Request
     */
    @Override
    public void processFinish(JSONObject out, String requestTag) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            this.progress.dismiss();
            return;
        }
        // Any body with "error" or "code" is treated as a failure. Codes other than 403 show an
        // alert for 3000 ms and stop. A 403 signs the user out when the host is HomeActivity, and
        // stops in any host.
        if (out.has("error") || out.has("code")) {
            this.progress.dismiss();
            if (out.optInt("code") != HttpURLConnection.HTTP_FORBIDDEN) {
                // NOTIFICANDO USUARIO
                Alert.show(this.getActivity(), false, this.getString(R.string.erro_ws_not_found), 3000L);
                return;
            }
            if (this.getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).singOutUser();
            }
            return;
        }
        // Rebuilt on each response; this is the unfiltered list that afterTextChanged restores.
        this.serviceList = new ArrayList<>();

        JSONArray jarr = out.optJSONArray("services");
        // Each array element is read as a JSON string and parsed by Gson into a Service.
        for (int i = 0; i < jarr.length(); i++)
            this.serviceList.add(new Gson().fromJson(jarr.optString(i), Service.class));

        pupulateList(this.serviceList);
        // FECHANDO PROGRESS DIALOG
        this.progress.dismiss();
    }

    @Override
    public void processFinish(JSONArray out, String requestTag) {
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
