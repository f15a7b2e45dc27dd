/*
 * Shows a shopping center's news in two paged lists, pinned items as featured and the rest below,
 * and lets a signed-in customer pin or unpin an item. onCreateView reads the shopping from the
 * host activity's intent and asks the web service for its news by date; the sort dialog reruns the
 * same request with another order. Array replies arrive in processFinish(JSONArray), which splits
 * items by pin state and fills both lists through pupulateList. Object replies arrive in
 * processFinish(JSONObject) after a pin request and update the tapped item's pin. The offer and
 * pin fields carry the tapped row from the click handler to that reply, and static page counters
 * grow with each page button tap.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.adapter.NewsAdapter;
import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.Shopping;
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
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnFocusChangeListener, OnTaskCompleted {

    private static final String TAG = NewsFragment.class.getSimpleName();
    private Dialog dialog;
    private Progress progress;
    /**
     * The last tapped item and its pin icon; processFinish(JSONObject) updates these two, so they
     * must hold the row whose pin request was sent.
     */
    private Offer offer;
    private Button btnPage,btnPageFeatured;
    private VolleyConnection connection;
    private ImageView pin;
    private boolean flag = false;
    private ListView listViewNew, listViewNewsFeatured;
    /**
     * Page counts for each list, passed to CompomentUtil.addDataList; being static, they are
     * shared by every instance of the fragment and are reset to 1 on each array reply.
     */
    private static int CLICK_COUNT_NEWS  =1;
    private static int CLICK_COUNT_FEATURED  =1;
    /**
     * news and featuredNews hold every item from the last reply; the filtered lists hold the part
     * shown so far, which grows as pages are added.
     */
    private List<Offer> news, featuredNews, filteredListNews, filteredListNewsFeatured;
    private Shopping shopping;
    private EditText edtFilter;
    private LinearLayout layoutContentOffer, layoutContentOfferFeatured;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_news, container, false);
        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),"Noticias","Noticias");
        // The host activity's intent must carry the Shopping under "extras"; its id builds every
        // request URL and its picture fills the header.
        shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        edtFilter = view.findViewById(R.id.edt_filter);
        // Not focusable, so a tap reaches onClick and opens the sort dialog instead of the
        // keyboard.
        edtFilter.setFocusable(false);
        edtFilter.setOnClickListener(this);
        edtFilter.setOnFocusChangeListener(this);
        MyApplication.mPicasso.load(shopping.getShopping_picture()).placeholder(R.drawable.ic_placeholder).fit().centerCrop().
                into((ImageView) view.findViewById(R.id.img_header_news));
        listViewNewsFeatured = view.findViewById(R.id.list_news_featured);
        listViewNewsFeatured.setOnItemClickListener(this);
        listViewNewsFeatured.setFocusable(false);
        layoutContentOffer = view.findViewById(R.id.layout_content_offer);
        layoutContentOfferFeatured = view.findViewById(R.id.layout_content_offer_featured);
        listViewNew = view.findViewById(R.id.list_news);
        listViewNew.setOnItemClickListener(this);
        listViewNew.setFocusable(false);
        btnPage = view.findViewById(R.id.btn_page_offer);
        btnPage.setOnClickListener(this);
        btnPageFeatured = view.findViewById(R.id.btn_page_offer_featured);
        btnPageFeatured.setOnClickListener(this);

        // This dialog stays until processFinish(JSONArray) dismisses it, on success, on error or
        // when the fragment is no longer added.
        progress = Progress.show(getActivity(),
                getString(R.string.load_dialog), true, false, null);
        // Created before the reply so pupulateList has lists to compare sizes against; the array
        // reply replaces them again.
        filteredListNews =   new ArrayList<>();
        filteredListNewsFeatured =   new ArrayList<>();
        this.connection = new VolleyConnection(getActivity());
        // Replies come back through processFinish, the JSONArray variant for this list request.
        connection.delegate = this;
        // The first load sorts by date, newest first; the user token is sent when signed in,
        // otherwise the guest token.
        connection.connWsArray(String.format("https://api.shoppings.example/api/shopping/%s/news/orderby/%s/order/%s", shopping.getId(),"date","desc"),
         Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
        return view;
    }

    /**
     * Shows a dropdown of the two sort choices, writes the chosen one into edtFilter and reloads
     * the news in that order.
     */
    private void dialogOrder(final EditText edtFilter) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only a choice or the back key, handled below, closes it.
        dialog.setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
        ListView listItem = view.findViewById(R.id.list_item);
        List<String> strings = Arrays.asList("Data", "Nome");
        listItem.setAdapter(new TextAdapter(getActivity(), strings));
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = (String) parent.getItemAtPosition(position);
                edtFilter.setText(item);
                // "Nome" sorts by name ascending, anything else by date descending
                String nameOrder = item.equals("Nome") ? "name" : "date";
                String order = item.equals("Nome") ? "asc": "desc";

                // Replaces the progress field with a new dialog, which the array reply dismisses.
                progress = Progress.show(getActivity(),
                        getString(R.string.load_dialog), true, false, null);
              // For example "Nome" requests orderby/name/order/asc and "Data" requests
              // orderby/date/order/desc.
              connection.connWsArray(String.format("https://api.shoppings.example/api/shopping/%s/news/orderby/%s/order/%s", shopping.getId(), nameOrder, order),
                        Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                // Returning true consumes every key, not only back.
                return true;
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Opens the sort dialog when the filter field gains focus.
        if(hasFocus)dialogOrder(edtFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_page_offer:
                // Each tap raises that list's page count and rebuilds the list with the raised
                // count.
                CLICK_COUNT_NEWS++;
                pupulateList(news, listViewNew, R.layout.item_list_news, CLICK_COUNT_NEWS);
                break;
            case R.id.btn_page_offer_featured:
                CLICK_COUNT_FEATURED++;
                pupulateList(featuredNews, listViewNewsFeatured, R.layout.item_list, CLICK_COUNT_FEATURED);
                break;
            case R.id.edt_filter:
                dialogOrder(edtFilter);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        offer = null;
        pin = null;
        // The row's item and pin icon are kept in fields for processFinish(JSONObject).
        offer = (Offer) parent.getItemAtPosition(position);
        pin = view.findViewById(R.id.pin);
        // The listeners are attached when the row is clicked, so they take effect on that row's
        // later clicks; this first click opens the news through the row listener.
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row's item and pin, not those of a row tapped after it.
                offer = (Offer) parent.getItemAtPosition(position);
                pin = (ImageView) v;
                try {
                    // Only a signed-in customer can pin; guests get a login alert for three
                    // seconds.
                    if (Constants.TOKEN_USER != null) {

                        final JSONObject params = new JSONObject();
                        params.put("news_id", offer.getid());
                        Log.d(TAG, params.toString() + "is pinned "+offer.is_pinned());
                        // Pinned news are unpinned with DELETE, others pinned with PUT
                        connection.connWs("https://api.shoppings.example/api/customer/pin/news",
                                offer.is_pinned() ? Request.Method.DELETE : Request.Method.PUT,
                                params, Constants.TOKEN_USER, offer.is_pinned() ? "unfavorite" : "favorite");

                    } else {
                        Alert.show(getActivity(), false, getString(R.string.login_required), 3000);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        // Opening the news sets flag and passes the item to InternalActivityNews under "extras".
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag = true;
                offer = (Offer) parent.getItemAtPosition(position);
                startActivity(new Intent(getActivity(), InternalActivityNews.class).putExtra("extras", offer));
            }
        });
        // Runs the row listener at once, so the first tap also opens the news.
        view.performClick();
    }

    @Override
    public void processFinish(JSONObject response, String key) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        // An empty response body is reported as a parse error and is not treated as a failure
        if ((response.has("error") && !response.optString("error").contains("End of input at character 0 of"))||response.has("code")){
            progress.dismiss();
            // A 403 signs the user out when the host is HomeActivity; any other error code or
            // message shows a not-found alert.
            if(response.optInt("code") != HttpURLConnection.HTTP_FORBIDDEN){
                Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000);
                return;
            }
            else if (getActivity() instanceof HomeActivity) {
                ((HomeActivity)getActivity() ).singOutUser();
            }
            return;
        }
        // Status "ok" confirms the request: pinned after a PUT ("favorite"), unpinned after a
        // DELETE ("unfavorite"). Any other response marks the offer as unpinned.
        if (response.has("status") && response.optString("status", "null").equals("ok"))
            offer.setIs_pinned("favorite".equals(key) ? 1 : 0);
        else
            offer.setIs_pinned(0);

        // Both adapters are told to redraw, skipping a missing or empty one. The item is not moved
        // between the featured and regular lists until the next list reply.
        pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
        NewsAdapter adapter = (NewsAdapter) listViewNew.getAdapter();
        if (adapter != null && !adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
        }
        adapter = (NewsAdapter) listViewNewsFeatured.getAdapter();
        if (adapter != null && !adapter.isEmpty()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void processFinish(JSONArray response, String key) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        try {
            // Only the first element is checked for an error; an empty array makes
            // getJSONObject(0) throw, which ends in the catch below with the error alert.
            if ((response.getJSONObject(0).has("error") || (response.getJSONObject(0).has("code")))) {
                progress.dismiss();
                if(response.getJSONObject(0).optInt("code") != HttpURLConnection.HTTP_FORBIDDEN){
                    Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000);
                    return;
                }
                else if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity)getActivity() ).singOutUser();
                }
                return;
            }
            // Fresh lists and counters for each reply, so a re-sort starts again at the first
            // page.
            featuredNews =   new ArrayList<>();
            news =   new ArrayList<>();
            filteredListNewsFeatured =   new ArrayList<>();
            filteredListNews =   new ArrayList<>();
            CLICK_COUNT_NEWS =1;
            CLICK_COUNT_FEATURED =1;
            // Both paging buttons are shown again; pupulateList hides one once its list is fully
            // shown.
            btnPage.setVisibility(View.VISIBLE);
            btnPageFeatured.setVisibility(View.VISIBLE);
            // Pinned news go to the featured list
            for (int i = 0; i < response.length(); i++) {
                Offer offer = new Gson().fromJson(response.getString(i), Offer.class);
                if(offer.is_pinned())featuredNews.add(offer);
                else news.add(offer);
            }
            // The layout id tells pupulateList which section, filtered list and button to use.
            pupulateList(news, listViewNew, R.layout.item_list_news, CLICK_COUNT_NEWS);
            pupulateList(featuredNews, listViewNewsFeatured, R.layout.item_list, CLICK_COUNT_FEATURED);
            progress.dismiss();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            progress.dismiss();
            Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000);
        }

    }

    /**
     * Adds to the section's filtered list whatever CompomentUtil.addDataList returns for the full
     * list and page count, then shows that filtered list. An empty list hides the whole section.
     * Once the filtered list is as long as the full one, the call adds nothing and hides the page
     * button; for example, with all 4 of 4 items shown, the next page tap only hides the button.
     */
    private void pupulateList(List<Offer> list, ListView listPopulate, int layout, int clickCount) {
        List<Offer> shownItems = new ArrayList<>();

        // Only these two layouts are handled; any other leaves shownItems empty and sets an empty
        // adapter.
        if (layout == R.layout.item_list_news) {
            if(list.isEmpty()){
                layoutContentOffer.setVisibility(View.GONE);
                return;
            }
            layoutContentOffer.setVisibility(View.VISIBLE);
            if (filteredListNews.size() < list.size()){
                filteredListNews.addAll(CompomentUtil.addDataList(list, clickCount));}
            else btnPage.setVisibility(View.GONE);
            shownItems.addAll(filteredListNews);

        } else if (layout == R.layout.item_list) {
            if(list.isEmpty()){
                layoutContentOfferFeatured.setVisibility(View.GONE);
                return;
            }
            layoutContentOfferFeatured.setVisibility(View.VISIBLE);
            if (filteredListNewsFeatured.size() < list.size()) {
                filteredListNewsFeatured.addAll(CompomentUtil.addDataList(list, clickCount));
            } else btnPageFeatured.setVisibility(View.GONE);
            shownItems.addAll(filteredListNewsFeatured);
        }
        // A new adapter over a copy of the filtered list is set on each call.
        NewsAdapter adapter = new NewsAdapter(getActivity(), shownItems, layout);
        listPopulate.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Resizes the ListView to fit all its rows.
        CompomentUtil.setListViewHeightBasedOnChildren(listPopulate);
    }

}
