package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.SearchStoresAdapter;
import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.internals.InternalActivityStore;
import am4.almeidajr.model.Segments;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Stores;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.EditText;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe TIPO_FRAGMENT de Lojas
 *
 */
public class StoresFragment extends Fragment implements TextWatcher,
ExpandableListView.OnChildClickListener, View.OnClickListener,
View.OnFocusChangeListener, OnTaskCompleted {

    // VARIAVEIS GLOBAIS
    private static final String TAG = StoresFragment.class.getSimpleName();
    private EditText inputSearch, edtFilter;
    private ScrollView scroll_stores;
    private ExpandableListView listView;
    /**
     * storesList maps a category key to its stores. filteredList holds the chosen segment's stores
     * under the segment name, and null or empty means no segment is chosen. paginatedList holds
     * the categories shown now, and its size sets how many the next population shows.
     */
    private HashMap<String, List<Stores>> storesList = new HashMap<>(), filteredList, paginatedList;
    private List<String> segmentsList;
    private SearchStoresAdapter adapter;
    private Dialog dialog;
    private Button btnPage;
    private Progress progress;
    private Shopping shopping;
    /**
     * Last visible list position from the previous population; 0 makes pupulateList scroll the
     * outer ScrollView to the top.
     */
    private int scrolly = 0;

    // CONSTRUTOR VAZIO
    public StoresFragment() {}


    /**
     * Metodo que irá cria a tela
     *
     * @param inflater           Inflator
     * @param container          Container
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stores, container, false);

        // REGISTRO DE EVENTOS FIREBASE
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Lojas", null);

        // REGISTRO DE VARIAVEIS LOCAIS
        this.shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        // SCROLLVIEW
        this.scroll_stores = v.findViewById(R.id.scroll_stores);

        //REGISTRO DE CONEXAO AO WEBSERVICE
        VolleyConnection vcon = new VolleyConnection(this.getActivity());
        // With the delegate set, the web service reply arrives in processFinish.
        vcon.delegate = this;

        // REGISTRO DE ELEMENTOS GRAFICOS
        this.inputSearch = v.findViewById(R.id.edt_input_search);
        this.inputSearch.addTextChangedListener(this);

        // This fragment's onClick tells this button apart from the page button and the filter
        // field by view id.
        v.findViewById(R.id.btn_dismiss_keyboard).setOnClickListener(this);

        this.edtFilter = v.findViewById(R.id.edt_filter);
        // Both a click and gaining focus open the segment dialog, through onClick and
        // onFocusChange.
        this.edtFilter.setOnClickListener(this);
        this.edtFilter.setOnFocusChangeListener(this);

        // SETANDO HEADER
        ((ImageView) v.findViewById(R.id.img_header_stores)).setImageResource(R.drawable.lojas_header);

        // GET LOJAS DO SHOPPING
        vcon.connWs(String.format("https://shoppings.example/api/shopping/%s/stores", this.shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        this.listView = v.findViewById(R.id.list_stores);
        this.listView.setOnChildClickListener(this);

        // RESGISTRAMDO O PROCESS DIALOG
        this.progress = Progress.show(this.getActivity(), this.getString(R.string.load_dialog), false, false, null);

        // The page button stays hidden until pupulateList finds more categories than it shows.
        this.btnPage = v.findViewById(R.id.btn_page_stores);
        this.btnPage.setOnClickListener(this);
        this.btnPage.setVisibility(View.GONE);

        // Must exist before any call to pupulateList, which reads its size to decide how many
        // categories to show.
        this.paginatedList = new HashMap<>();

        return v;
    }

    /**
     * Metodo para capturar o texto inserido no edit text
     *
     * @param s      CharSequence
     * @param start  int
     * @param before int
     * @param count  int
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The adapter is null until the first population, so typing before the reply is parsed has
        // no effect.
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
        // Clearing the search rebuilds the list from the chosen segment's stores, or from all
        // stores when no segment is chosen. Like every pupulateList call, it also shows two more
        // categories.
        if (this.inputSearch.getText().length() == 0)
            pupulateList(this.filteredList != null && !this.filteredList.isEmpty() ? this.filteredList : this.storesList);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompomentUtil.setListViewHeightBasedOnChildren(StoresFragment.this.listView);
            }
        });
    }

    /**
     * Metodo que exibe o dialogo de filtro por segmento
     */
    private void dialog() {
        // CRIANDO DO DIALOGO
        this.dialog = new Dialog(this.getActivity());
        // The dialog has no title bar and cannot be cancelled by the system. The back key is
        // handled by the key listener set below.
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(false);

        // SETANDO LAYOUT
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
        ListView listView = view.findViewById(R.id.list_item);
        // PASSANDO LISTA DE ITENS
        listView.setAdapter(new TextAdapter(this.getActivity(), this.segmentsList));
        // PASSANDO LISTENER
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filter = (String) parent.getItemAtPosition(position);
                StoresFragment.this.edtFilter.setText(filter);

                // CRIANDO E PASSANDO A LISTA COM BASE NO FILTER
                StoresFragment.this.filteredList = new HashMap<>();

                List<Stores> segmentStores = new ArrayList<>();
                List<Stores> searchedSegmentStores = new ArrayList<>();

                // Every store in the segment goes to segmentStores; with search text, those whose
                // name contains it (ignoring case) also go to searchedSegmentStores, and only
                // searchedSegmentStores is shown, with segmentStores kept for when the search box is
                // emptied.
                for (String key : StoresFragment.this.storesList.keySet()) {
                    // A store goes into the lists once for each of its segments whose name equals
                    // the filter exactly.
                    for (Stores store : StoresFragment.this.storesList.get(key)) {
                        for (Segments segment : store.getSegments()) {
                            if (segment.getName().equals(filter)) {
                                if (!StoresFragment.this.inputSearch.getText().toString().isEmpty() && store.getName().toUpperCase().contains(StoresFragment.this.inputSearch.getText().toString().toUpperCase())) {
                                    searchedSegmentStores.add(store);
                                }
                                segmentStores.add(store);
                            }
                        }
                    }
                }

                if (StoresFragment.this.inputSearch.getText().toString().isEmpty()) {
                    StoresFragment.this.filteredList.put(filter, segmentStores);

                    if (filter.equals("Todos")) {
                        StoresFragment.this.pupulateList(StoresFragment.this.storesList);
                        StoresFragment.this.filteredList.clear();
                    } else {
                        StoresFragment.this.pupulateList(StoresFragment.this.filteredList);
                    }
                } else {
                    // With search text, filteredList first holds only the stores matching both the
                    // segment and the text, and that is what gets shown.
                    StoresFragment.this.filteredList.put(filter, searchedSegmentStores);

                    if (filter.equals("Todos")) {
                        StoresFragment.this.pupulateList(StoresFragment.this.storesList);
                        StoresFragment.this.filteredList.clear();
                        // Setting the text fires the watcher, and afterTextChanged then populates
                        // again from storesList because filteredList was just cleared.
                        StoresFragment.this.inputSearch.setText(null);
                    } else {
                        StoresFragment.this.pupulateList(StoresFragment.this.filteredList);
                        // The entry is replaced by the full segment list after the list is built,
                        // so clearing the search later shows every store of the segment.
                        StoresFragment.this.filteredList.put(filter, segmentStores);
                    }
                }

                // FECHANDO DIALOG
                StoresFragment.this.dialog.dismiss();
            }
        });

        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    StoresFragment.this.dialog.dismiss();
                // Returning true consumes every key while the dialog is open, and only back closes
                // it.
                return true;
            }
        });
        this.dialog.setContentView(view);
        this.dialog.show();
    }


    /**
     * Quando se clica em um componente
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dismiss_keyboard) {
            // The list height is recalculated before the keyboard is hidden.
            CompomentUtil.setListViewHeightBasedOnChildren(StoresFragment.this.listView);
            CompomentUtil.dismissKeyboard(StoresFragment.this.getActivity());
        } else if (v.getId() == R.id.btn_page_stores){
            // Each press shows two more categories of the chosen segment's list when one is set,
            // or of all stores otherwise.
            if (this.filteredList != null && this.filteredList.size() > 0) {
                pupulateList(this.filteredList);
            } else {
                pupulateList(this.storesList);
            }
        } else {
            // MOSTRANDO DIALOG
            dialog();
        }
    }

    /**
     * Quando qualquer view que pode obter foco troca o estado do foco
     *
     * @param view View
     * @param hasFocus boolean
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gaining focus opens the dialog; losing focus does nothing.
        if (hasFocus)
            dialog();
    }

    @Override
    public void processFinish(JSONObject out, String requestTag) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            // A reply that arrives after the fragment is detached only closes the progress dialog.
            this.progress.dismiss();
            return;
        }
        // A body with "error" or "code" is a failure. A non-403 code shows the not-found alert for
        // 3000 ms. A 403 signs the user out if the host is HomeActivity.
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
        // Parsing runs in doInBackground, and pupulateList runs in onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    StoresFragment.this.segmentsList = new ArrayList<>();

                    StoresFragment.this.storesList = new HashMap<>();
                    // "stores" is an array of objects, and only the first key of each is read as
                    // the category id. For example, [{"A":[s1]},{"B":[s2,s3]}] gives storesList
                    // {"A":[s1], "B":[s2,s3]}.
                    JSONArray jsonCategories = out.getJSONArray("stores");
                    for (int i = 0; i < jsonCategories.length(); i++) {
                        JSONObject jsonCategory = jsonCategories.getJSONObject(i);
                        String categ_id = jsonCategory.keys().next();

                        List<Stores> categoryStores = new ArrayList<>();
                        JSONArray jsonCategoryStores = jsonCategory.getJSONArray(categ_id);
                        for (int j = 0; j < jsonCategoryStores.length(); j++) {
                            // Each element is re-parsed by Gson from its string form, and a null
                            // result is skipped.
                            Stores store = new Gson().fromJson(jsonCategoryStores.optString(j), Stores.class);

                            if (store != null) {
                                for (Segments segment : store.getSegments()) {
                                    // Segment names are kept once each, in the order they are
                                    // first seen.
                                    if (!StoresFragment.this.segmentsList.contains(segment.getName()))
                                        StoresFragment.this.segmentsList.add(segment.getName());
                                } categoryStores.add(store);
                            }
                        }
                        // A category key that appears twice replaces its earlier store list.
                        StoresFragment.this.storesList.put((categ_id), categoryStores);
                    }
                    StoresFragment.this.segmentsList.add(0, "Todos");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                } return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                pupulateList(StoresFragment.this.storesList);
            }
        }.execute();
    }

    /**
     * Replies that are a JSON array are ignored.
     */
    @Override public void processFinish(JSONArray out, String requestTag) {}

    /**
     * Metodo que ira pupular o EpandableList
     *
     * @param stores HashMap
     */
    private void pupulateList(HashMap<String, List<Stores>> stores){
        // The TreeMap orders categories by key, so the categories chosen for a page are the first
        // ones in string order.
        Map<String, List<Stores>> sortedStores = new TreeMap<>(stores);

        int limitSize = 0;
        // Each call shows two more categories than the last, up to all of them. With 5 categories,
        // successive calls show 2, 4 and then 5, and the button is hidden on the last.
        if (this.paginatedList.size() + 2 < stores.size()) {
            limitSize = this.paginatedList.size() + 2;
            this.btnPage.setVisibility(View.VISIBLE);
        } else {
            limitSize = stores.size();
            this.btnPage.setVisibility(View.GONE);
        }

        // The shown categories are cleared and refilled from the sorted map up to limitSize.
        this.paginatedList.clear();
        int i = 0;
        for (Map.Entry<String, List<Stores>> item : sortedStores.entrySet()) {
            if (i == limitSize) break;
            this.paginatedList.put(item.getKey(),item.getValue());
            i++;
        }

        // The group order given to the adapter follows paginatedList's HashMap key order.
        List<String> categoryKeys = new ArrayList<>(this.paginatedList.keySet());

        // PASSANDO LISTA DE LOJAS
        this.adapter = new SearchStoresAdapter(this.getActivity(), categoryKeys, this.paginatedList);
        // A new adapter is bound on each call, so the search filter and onChildClick use the
        // latest list.
        this.listView.setAdapter(this.adapter);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompomentUtil.setListViewHeightBasedOnChildren(StoresFragment.this.listView);
            }
        });

        // The progress dialog is closed on the first population and stays closed afterwards.
        if (this.progress.isShowing())
            this.progress.dismiss();

       // On the first population the ScrollView goes to the top. On every call the list scrolls by
       // the stored offset, and the last visible position is then saved for the next call.
       if (this.scrolly == 0)
           this.scroll_stores.smoothScrollTo(0,0);
        this.listView.smoothScrollByOffset(this.scrolly);
        this.scrolly =  this.listView.getLastVisiblePosition();
    }

    /**
     * Metodo que ira resgistrar o onclick em determinada posição da Lista
     *
     * @param parent   ExpandableListView
     * @param v        View
     * @param groupPosition int
     * @param childPosition int
     * @param id       long
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child is read from the current adapter, so the positions match the filtered and
        // paged list on screen.
        Stores store = (Stores) this.adapter.getChild(groupPosition, childPosition);
        // INICIANDO NOVA ACTIVITY E PASSANDO OBJETO
        startActivity(new Intent(this.getActivity(), InternalActivityStore.class).putExtra("extras", store));

        // Returning false does not mark the click as handled.
        return false;
    }

    /**
     * Metood necessário para o TextWatcher
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
}
