/*
 * Shows a shopping centre's restaurants grouped by category, with a search box, a segment filter
 * dialog, a paging button and an image carousel. onCreateView reads the Shopping from the activity
 * intent and requests its restaurants. processFinish parses the reply in a background task into
 * gastronomyList, segmentsList and carrousel, then renders through pupulateList. Emptying the
 * search box, choosing a segment and the page button all call pupulateList again, with
 * filteredList when a segment is active and gastronomyList otherwise. paginatedList survives
 * between renders, so each render shows two more categories than the previous one until all fit.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.adapter.SearchGastronomyAdapter;
import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.internals.InternalActivityGastronomy;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.Segments;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.EditText;
import am4.danh32.fontify.TextView;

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

import androidx.fragment.app.Fragment;

import com.android.volley.Request.Method;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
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
 * One instance acts as the listener for search text, filter field focus and clicks, the page
 * button, the network reply, list child clicks and slider clicks.
 */
public class GastronomyFragment extends Fragment implements TextWatcher, ExpandableListView.OnChildClickListener, View.OnFocusChangeListener, View.OnClickListener, OnTaskCompleted, BaseSliderView.OnSliderClickListener {

    private static final String TAG = GastronomyFragment.class.getSimpleName();

    /**
     * Progress dialog
     */
    private Progress progress;

    /**
     * Read from the hosting activity's intent extra "extras". Its id builds the request URL, so
     * that extra must be present before onCreateView runs.
     */
    private Shopping shopping;

    /**
     * Componentes view
     */
    private ExpandableListView listView;
    private EditText inputSearch, edtFilter;
    private TextView txtTitle, txtSubTitle;
    private Dialog dialog;

    /**
     * Restaurants for the top slider, replaced by every successful reply.
     */
    private List<Gastronomy> carrousel = new ArrayList<>();
    private SliderLayout slider;

    /**
     * Listas de gastronomia por categoria
     */
    private HashMap<String, List<Gastronomy>> gastronomyList = new HashMap<>();
    private HashMap<String, List<Gastronomy>> filteredList;
    private List<String> segmentsList;

    /**
     * Adapter para popular a lista.
     */
    private SearchGastronomyAdapter adapter;

    /**
     * Last visible list position from the previous render, used as the scroll offset of the next
     * one.
     */
    private int scrolly = 0;

    /**
     * Categories currently shown. Its size before a render decides how many the next render shows.
     */
    private HashMap<String, List<Gastronomy>> paginatedList;

    /**
     * Visible only while the last render left some categories out.
     */
    private Button btnPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gastronomy, container, false);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), "Gastronomia", "Gastronomia");

        segmentsList = new ArrayList<>();

        shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        inputSearch = view.findViewById(R.id.edt_input_search);
        inputSearch.addTextChangedListener(this);

        edtFilter = view.findViewById(R.id.edt_filter);
        // Both focus and click open the segment dialog: the first tap gives the field focus, and
        // later taps on the already focused field arrive as clicks.
        edtFilter.setOnFocusChangeListener(this);
        edtFilter.setOnClickListener(this);

        txtTitle = view.findViewById(R.id.txt_gastronomt_title);
        txtSubTitle = view.findViewById(R.id.txt_gastronomt_subtitle);

        view.findViewById(R.id.btn_dismiss_keyboard).setOnClickListener(this);

        slider = view.findViewById(R.id.slider);

        ImageView imageView = view.findViewById(R.id.img_header_gastronomy);
        imageView.setImageResource(R.drawable.gastronomia_header);

        listView = view.findViewById(R.id.list_gastronomy);
        listView.setFocusable(false);
        listView.setOnChildClickListener(this);

        VolleyConnection volley = new VolleyConnection(getActivity());
        volley.delegate = this;
        // Sends the user token when one is set, otherwise the guest token; the reply comes back
        // through processFinish(JSONObject) because delegate is this fragment.
        volley.connWs(String.format("https://shoppings.example/api/shopping/%s/restaurants", shopping.getId()), Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        // Closed by the error paths of processFinish or at the end of the first pupulateList.
        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);

        btnPage = view.findViewById(R.id.btn_page_gastronomy);
        btnPage.setOnClickListener(this);
        btnPage.setVisibility(View.GONE);

        // Starts empty, so the first render shows at most two categories.
        paginatedList = new HashMap<>();

        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters the adapter of the page currently shown; there is none before a list was shown.
        if (adapter != null)
            adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the search redraws the whole current set, since the adapter filter only
        // narrows. Like every pupulateList call, this also advances the page by two while
        // categories remain.
        if (inputSearch.getText().length() == 0) {
            pupulateList(filteredList != null && !filteredList.isEmpty() ? filteredList : gastronomyList, carrousel);
        }

        // Recomputes the list height through CompomentUtil after every text change, on the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompomentUtil.setListViewHeightBasedOnChildren(listView);
            }
        });
    }

    /**
     * Cria a dialog
     */
    private void dialog(){
        // A fresh dialog is built on each opening; it ignores outside touches, and the back key is
        // handled by the key listener below.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LayoutInflater inflate = getActivity().getLayoutInflater();

        View view = inflate.inflate(R.layout.dialog_dropdown_layout, null);

        ListView listView = view.findViewById(R.id.list_item);

        // Before the reply arrives this is the empty list created in onCreateView.
        TextAdapter adapter = new TextAdapter(getActivity(), segmentsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Collects restaurants that have a segment with the chosen name. A restaurant is
                // added once per matching segment. All go to segmentGastronomies; with search text,
                // those whose names contain it (ignoring case) also go to searchedSegmentGastronomies.
                final String filter = (String) parent.getItemAtPosition(position);

                edtFilter.setText(filter);

                filteredList = new HashMap<>();
                final List<Gastronomy> segmentGastronomies = new ArrayList<>();
                final List<Gastronomy> searchedSegmentGastronomies = new ArrayList<>();

                // A restaurant listed under several categories is collected once per category as
                // well.
                for (String key : gastronomyList.keySet()) {
                    List<Gastronomy> gastronomies = gastronomyList.get(key);

                    for (Gastronomy gastronomy : gastronomies) {
                        for (Segments segments : gastronomy.getSegments()) {
                            if (segments.getName().equals(filter)) {
                                if (!inputSearch.getText().toString().isEmpty() && gastronomy.getName().toUpperCase().contains(inputSearch.getText().toString().toUpperCase())) {
                                    searchedSegmentGastronomies.add(gastronomy);
                                }
                                segmentGastronomies.add(gastronomy);
                            }
                        }
                    }
                }

                if (inputSearch.getText().toString().isEmpty()) {
                    filteredList.put(filter, segmentGastronomies);
                    if (filter.equals("Todos")) {
                        pupulateList(gastronomyList, carrousel);
                        filteredList.clear();
                    } else {
                        pupulateList(filteredList, carrousel);
                    }
                } else {
                    filteredList.put(filter, searchedSegmentGastronomies);
                    if (filter.equals("Todos")) {
                        pupulateList(gastronomyList, carrousel);
                        filteredList.clear();
                        inputSearch.setText(null);
                    } else {
                        pupulateList(filteredList, carrousel);
                        // The whole segment, shown again when the search box is emptied.
                        filteredList.put(filter, segmentGastronomies);
                    }
                }

                dialog.dismiss();
            }
        });

        // Returning true consumes every key event; only the back key closes the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();

                return true;
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_dismiss_keyboard) {
            CompomentUtil.setListViewHeightBasedOnChildren(listView);
            CompomentUtil.dismissKeyboard(getActivity());

        } else if (v.getId() == R.id.btn_page_gastronomy) {
            // With a segment active, filteredList holds a single category, so that render shows it
            // whole and hides the button.
            if (filteredList != null && filteredList.size() > 0) {
                pupulateList(filteredList, carrousel);
            } else {
                pupulateList(gastronomyList, carrousel);
            }
        } else {
            // The remaining clicks come from edtFilter and from the slider, which pupulateList
            // registers with this listener; both open the segment dialog.
            dialog();
        }
    }

    @Override
    public void processFinish(JSONObject output, String tag) {

        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        // A reply carrying "error" or "code" is an error. A 403 under HomeActivity signs the user
        // out, and any other code shows an alert. A 403 under another activity just stops.
        if(output.has("error") || output.has("code")) {
            progress.dismiss();

            // optInt yields 0 when "code" is absent, so a reply with only "error" takes the alert
            // path.
            if(output.optInt("code") != HttpURLConnection.HTTP_FORBIDDEN) {
                Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);
                return;
            }

            if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).singOutUser();
            }
            return;
        }

        // Parsing runs off the UI thread; rendering happens in onPostExecute on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // Fresh collections on each reply keep segments and carousel items from piling
                    // up across replies.
                    carrousel = new ArrayList<>();
                    segmentsList = new ArrayList<>();
                    gastronomyList = new HashMap<>();

                    // Expected shape: "restaurants" is an array of objects, each with one key (the
                    // category name) mapping to an array of restaurants. Only the first key of
                    // each object is read.
                    JSONArray jArrayRestaurants = output.optJSONArray("restaurants");

                    for (int i = 0; i < jArrayRestaurants.length(); i++) {
                        JSONObject jObj = jArrayRestaurants.getJSONObject(i);
                        String key = jObj.keys().next();

                        List<Gastronomy> gastronomies = new ArrayList<>();
                        JSONArray jsonArray = jObj.getJSONArray(key);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            // Each element is re-serialised with optString and parsed by Gson.
                            // Null results are skipped, and Gson gives null for an empty string.
                            Gastronomy gastronomy = new Gson().fromJson(jsonArray.optString(j), Gastronomy.class);
                            if (gastronomy != null) {
                                // contains keeps segment names unique while preserving the order
                                // in which they are first seen.
                                for (Segments segments : gastronomy.getSegments()) {
                                    if (!segmentsList.contains(segments.getName()))
                                        segmentsList.add(segments.getName());
                                }
                                gastronomies.add(gastronomy);
                            }
                        }

                        // A category key repeated in the reply replaces the earlier list.
                        gastronomyList.put(key, gastronomies);
                    }

                    segmentsList.add(0, "Todos");

                    JSONArray jArrayCarousel = output.optJSONArray("carrousel");
                    for (int i = 0; i < jArrayCarousel.length(); i++) {
                        carrousel.add((new Gson().fromJson(jArrayCarousel.optString(i), Gastronomy.class)));
                    }

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {
                    // If "title" or "message" is missing, getString throws, pupulateList is
                    // skipped and the loading dialog stays open.
                    txtTitle.setText(output.getString("title"));
                    txtSubTitle.setText(output.getString("message"));

                    pupulateList(gastronomyList, carrousel);

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }.execute();

    }

    @Override
    public void processFinish(JSONArray output, String tag) {}

    /**
     * Adiciona as chaves do HashMap a lista, junto com seus respectivos valores
     */
    private void pupulateList(HashMap<String, List<Gastronomy>> map, List<Gastronomy> carrousel) {

        // TreeMap orders the categories by key in natural String order, so each page takes the
        // alphabetically first ones.
        TreeMap<String, List<Gastronomy>> sortedMapByKey = new TreeMap<>(map);

        int size = 0;
        // With 5 categories: the first call gives 0+2<5, so it shows 2 with the button visible;
        // the next gives 2+2<5, so 4; the next gives 4+2<5 false, so all 5 with the button hidden.
        // The previous count comes from whatever map was rendered last.
        if (paginatedList.size()+2 < map.size()) {
            size = paginatedList.size()+2;
            btnPage.setVisibility(View.VISIBLE);
        } else {
            size = map.size();
            btnPage.setVisibility(View.GONE);
        }

        // Refilled each time with a prefix of the sorted categories.
        paginatedList.clear();
        int i = 0;
        for (Map.Entry<String, List<Gastronomy>> entry : sortedMapByKey.entrySet()) {

           if (i == size) {
               break;
           }

           paginatedList.put(entry.getKey(), entry.getValue());
           i++;
        }

        List<String> categoryList = new ArrayList<>(paginatedList.keySet());

        // A new adapter per render; onTextChanged and onChildClick use this field, so they act on
        // the page now shown.
        adapter = new SearchGastronomyAdapter(getActivity(), categoryList, paginatedList);
        listView.setAdapter(adapter);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CompomentUtil.setListViewHeightBasedOnChildren(listView);
            }
        });

        // removeAllSliders first keeps a re-render from adding the same slides twice. With an
        // empty carousel the slider is hidden.
        if (carrousel.size() > 0) {
            slider.removeAllSliders();
            for (Gastronomy gastronomy : carrousel) {
                TextSliderView sliderView = new TextSliderView(getActivity());
                sliderView.description(gastronomy.getName())
                        .image(gastronomy.getLogo())
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                // Each slide carries its restaurant under "extras", which onSliderClick reads
                // back.
                sliderView.bundle(new Bundle());
                sliderView.getBundle().putSerializable("extras", gastronomy);
                slider.addSlider(sliderView);
            }
            slider.setVisibility(View.VISIBLE);
            slider.setPresetTransformer(SliderLayout.Transformer.Default);
            slider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Visible);
            slider.setCustomAnimation(null);
            slider.setOnClickListener(this);
            slider.setDuration(4000);
        } else {
            slider.setVisibility(View.GONE);
        }

        // Only the first render finds the loading dialog still showing.
        if (progress.isShowing()) progress.dismiss();

        // Scrolls by the position stored on the previous render, then stores the new last visible
        // position.
        listView.smoothScrollByOffset(scrolly);
        scrolly = listView.getLastVisiblePosition();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Positions refer to the current page's adapter. The chosen restaurant is passed to the
        // detail screen under "extras"; returning false leaves the click unconsumed.
        Gastronomy gastronomy = (Gastronomy) adapter.getChild(groupPosition, childPosition);
        startActivity(new Intent(getActivity(), InternalActivityGastronomy.class).putExtra("extras", gastronomy));

        return false;
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Gastronomy gastronomy = (Gastronomy) slider.getBundle().getSerializable("extras");
        startActivity(new Intent(getActivity(), InternalActivityGastronomy.class).putExtra("extras", gastronomy));
    }
}
