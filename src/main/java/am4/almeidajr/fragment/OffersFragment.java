/*
 * Shows a mall's sales in two paged lists, one for featured or pinned sales and one for the rest,
 * and lets the user narrow them by segment, reorder them and pin or unpin each sale. onCreateView
 * sends a GET for the mall's sales through VolleyConnection with this fragment as its delegate,
 * and processFinish takes the replies. A sales reply rebuilds the lists; a reply tagged "favorite"
 * or "unfavorite" updates the pin of the last tapped offer. The full lists (fullOfferList,
 * featuredOfferList, offerList) are kept apart from the two filtered lists that the adapters show.
 * pupulateList appends pages into the filtered lists, while the segment and order dialogs clear
 * and refill them. The static page counters are shared by every instance and reset to 1 on each
 * onCreateView and on each segment choice.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.adapter.OfferAdapter;
import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.model.Offer;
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

public class OffersFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, OnTaskCompleted {

    private static final String TAG = OffersFragment.class.getSimpleName();

    /**
     * Loading dialog shown from onCreateView; it is dismissed once the sales list is built, and
     * also on the error and detached-screen paths of processFinish.
     */
    private Progress progress;
    /**
     * Last offer tapped or pinned; processFinish writes the pin reply into it, so it must still be
     * the offer whose request is pending.
     */
    private Offer offer;
    private EditText edtFilter1;
    private EditText edtFilter2;
    private VolleyConnection connection;
    private List<String> segmentsList;
    private ListView listViewOffer, listViewOfferFeatured;
    /**
     * fullOfferList holds every sale of the reply, featuredOfferList the featured or pinned ones
     * and offerList the rest; the two filtered lists are what the adapters actually show, filled
     * page by page by pupulateList.
     */
    private List<Offer> fullOfferList, featuredOfferList, offerList, filteredOfferFeaturedList, filteredOfferList;
    private Button btnPageOffer, btnPageOfferFeatured;
    /**
     * Open dropdown from either dialog method; each call replaces it, and the item and back-key
     * handlers dismiss it through this field.
     */
    private Dialog dialog;
    private ImageView pin;
    private boolean flag = false;
    /**
     * Page counters for the two lists, starting at 1; they are static, so all instances of this
     * fragment share them.
     */
    private static int CLICK_COUNT_OFFER = 1;
    private static int CLICK_COUNT_FEATURED = 1;
    private LinearLayout layoutContentOffer, layoutContentOfferFeatured;

    public OffersFragment() {
    }

    @Override
    public void onClick(View view) {
        // The page buttons raise their counter before appending, so the first press asks for page
        // 2; the two edit fields open the segment or the order dialog.
        switch (view.getId()) {
            case R.id.add_offer:
                CLICK_COUNT_OFFER++;
                pupulateList(offerList, listViewOffer, R.layout.item_list_offer, CLICK_COUNT_OFFER);
                break;
            case R.id.add_offer_related:
                CLICK_COUNT_FEATURED++;
                pupulateList(featuredOfferList, listViewOfferFeatured, R.layout.item_list, CLICK_COUNT_FEATURED);
                break;
            case R.id.edt_filter1:
                dialogFilter(edtFilter1);
                break;
            case R.id.edt_filter2:
                dialogOrder(edtFilter2);
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus on any view this listens to, edtFilter2 included, opens the segment
        // dialog; both fields are made non-focusable in onCreateView, so clicks are the usual
        // path.
        switch (view.getId()) {
            case R.id.edt_filter1:
                if (hasFocus)
                    dialogFilter(edtFilter1);
                break;
            default:
                if (hasFocus)
                    dialogFilter(edtFilter1);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The offer and pin are kept in fields because the "favorite" reply in processFinish
        // updates them later; the listeners set below take their own row's back first.
        offer = (Offer) parent.getItemAtPosition(position);
        pin = view.findViewById(R.id.pin);
        // The first tap on a row wires these two listeners, which take the row's later taps, and
        // opens the offer through the row listener.
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row's item and pin, not those of a row tapped after it.
                offer = (Offer) parent.getItemAtPosition(position);
                pin = (ImageView) view;
                if (Constants.TOKEN_USER != null) {
                    try {
                        // Sales and news pin at different endpoints with different id keys. A
                        // pinned item is unpinned with DELETE, an unpinned one pinned with PUT.
                        // The "favorite" (PUT) or "unfavorite" (DELETE) identifier routes the
                        // reply in processFinish.
                        if (offer.getType().equals("Sale")) {
                            JSONObject object = new JSONObject();
                            object.put("sale_id", offer.getid());
                            Log.d(TAG, object.toString() + "is pinned " + offer.is_pinned());
                            connection.connWs("https://mall-api.example/api/customer/pin/sale",
                                    offer.is_pinned() ? Request.Method.DELETE : Request.Method.PUT,
                                    object, Constants.TOKEN_USER, offer.is_pinned() ? "unfavorite" : "favorite");
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("news_id", offer.getid());
                            Log.d(TAG, object.toString() + "is pinned " + offer.is_pinned());
                            connection.connWs("https://mall-api.example/api/customer/pin/news",
                                    offer.is_pinned() ? Request.Method.DELETE : Request.Method.PUT,
                                    object, Constants.TOKEN_USER, offer.is_pinned() ? "unfavorite" : "favorite");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    Alert.show(getActivity(), false, getString(R.string.login_required), 3000L);
                }

            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag = true;
                offer = (Offer) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), InternalActivityOffer.class);
                intent.putExtra("extras", offer);
                startActivity(intent);
            }
        });
        // Runs the row listener just set, so the first tap already opens the offer.
        view.performClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_offer, container, false);

        FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(), "Ofertas", "Ofertas");

        // The mall comes from the host activity's intent under "extras"; its id builds the sales
        // request and its picture fills the header.
        Shopping shopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        edtFilter1 = view.findViewById(R.id.edt_filter1);
        // Non-focusable, so a tap reaches onClick at once instead of bringing up a keyboard.
        edtFilter1.setFocusable(false);
        edtFilter1.setOnClickListener(this);
        edtFilter1.setOnFocusChangeListener(this);

        edtFilter2 = view.findViewById(R.id.edt_filter2);
        edtFilter2.setFocusable(false);
        edtFilter2.setOnClickListener(this);
        edtFilter2.setOnFocusChangeListener(this);

        MyApplication.mPicasso.load(shopping.getShopping_picture())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .centerCrop()
                .into((ImageView) view.findViewById(R.id.img_header_offers));

        listViewOfferFeatured = view.findViewById(R.id.list_offers_featured);
        listViewOfferFeatured.setOnItemClickListener(this);
        listViewOfferFeatured.setFocusable(false);
        listViewOffer = view.findViewById(R.id.list_offers);
        listViewOffer.setOnItemClickListener(this);
        listViewOffer.setFocusable(false);
        filteredOfferList = new ArrayList<>();
        filteredOfferFeaturedList = new ArrayList<>();

        layoutContentOffer = view.findViewById(R.id.layout_content_offer);
        layoutContentOfferFeatured = view.findViewById(R.id.layout_content_offer_featured);

        btnPageOffer = view.findViewById(R.id.add_offer);
        btnPageOffer.setOnClickListener(this);
        btnPageOfferFeatured = view.findViewById(R.id.add_offer_related);
        btnPageOfferFeatured.setOnClickListener(this);

        progress = Progress.show(getActivity(), getString(R.string.load_dialog), true, false, null);

        connection = new VolleyConnection(getActivity());
        connection.delegate = this;
        // Signed-in users send their own token and others the guest token; the null identifier
        // marks this as the sales load when processFinish handles the reply.
        connection.connWs(String.format("https://mall-api.example/api/shopping/%s/sales", shopping.getId()),
                Request.Method.GET,
                null,
                (Constants.TOKEN_USER != null) ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,
                null);

        // Both lists start again at page 1 for each new view.
        CLICK_COUNT_OFFER = 1;
        CLICK_COUNT_FEATURED = 1;
        return view;
    }

    private void dialogFilter(final EditText edtFilter) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do not close it on their own; the key listener
        // below handles back.
        dialog.setCancelable(false);
        View viewDialog;
        viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
        ListView listItem = viewDialog.findViewById(R.id.list_item);
        TextAdapter adapter = new TextAdapter<>(getActivity(), segmentsList);
        listItem.setAdapter(adapter);
        listItem.setAdapter(adapter);
        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filter = (String) parent.getItemAtPosition(position);
                edtFilter.setText(filter);

                List<Offer> featuredOffers = new ArrayList<>();
                List<Offer> regularOffers = new ArrayList<>();
                // A sale joins the result once for each of its segments whose name equals the
                // choice, and sales with no segments are skipped; here featured means getFeatured
                // only, so a pinned sale that is not featured goes to the regular list.
                for (Offer o : fullOfferList) {
                    if (o.getSegments() == null) {
                        continue;
                    }
                    for (Segments s : o.getSegments()) {
                        if (s != null) {
                            if (s.getName().equals(filter))
                                if (o.getFeatured()) {
                                    featuredOffers.add(o);
                                } else {
                                    regularOffers.add(o);
                                }
                        }
                    }
                }
                // A new segment clears the chosen order and restarts paging, since both filtered
                // lists are rebuilt from empty.
                edtFilter2.setText("");
                CLICK_COUNT_OFFER = 1;
                CLICK_COUNT_FEATURED = 1;
                filteredOfferList.clear();
                filteredOfferFeaturedList.clear();
                if (filter.equals("Todos")) {
                    btnPageOffer.setVisibility(View.VISIBLE);
                    btnPageOfferFeatured.setVisibility(View.VISIBLE);
                    // Page 1 of the full lists again, with the page buttons shown.
                    pupulateList(featuredOfferList, listViewOfferFeatured, R.layout.item_list, 1);
                    pupulateList(offerList, listViewOffer, R.layout.item_list_offer, 1);
                } else {
                    // A segment view is not paged: the buttons hide and both lists are filled with
                    // a page count of 0.
                    btnPageOffer.setVisibility(View.GONE);
                    btnPageOfferFeatured.setVisibility(View.GONE);

                    pupulateList(featuredOffers, listViewOfferFeatured, R.layout.item_list, 0);
                    pupulateList(regularOffers, listViewOffer, R.layout.item_list_offer, 0);
                }
                dialog.dismiss();
            }
        });
        // Consumes every key so the dialog ignores them, except back, which closes it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.setContentView(viewDialog);
        dialog.show();
    }

    /**
     * Opens the order dropdown with "Data" and "Nome"; either choice rebuilds both lists from the
     * items already shown, keeping their order.
     */
    private void dialogOrder(final EditText edtFilter) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        View viewDialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
        ListView listItem = viewDialog.findViewById(R.id.list_item);
        listItem.setAdapter(new TextAdapter(getActivity(), Arrays.asList("Data", "Nome")));

        listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filter = (String) parent.getItemAtPosition(position);
                edtFilter.setText(filter);

                List<Offer> featuredOffers = new ArrayList<>();
                List<Offer> regularOffers = new ArrayList<>();

                if (filter.equals("Nome")) {
                } else {
                }

                // Copies are taken before the clear below, since pupulateList appends into these
                // same filtered lists.
                featuredOffers.addAll(filteredOfferFeaturedList);
                regularOffers.addAll(filteredOfferList);

                filteredOfferList.clear();
                filteredOfferFeaturedList.clear();

                if (edtFilter1.getText().toString().equals("Todos") || edtFilter1.getText().toString().isEmpty()) {
                    btnPageOffer.setVisibility(View.VISIBLE);
                    btnPageOfferFeatured.setVisibility(View.VISIBLE);
                } else {
                    btnPageOffer.setVisibility(View.GONE);
                    btnPageOfferFeatured.setVisibility(View.GONE);
                }

                pupulateList(featuredOffers, listViewOfferFeatured, R.layout.item_list, 0);
                pupulateList(regularOffers, listViewOffer, R.layout.item_list_offer, 0);

                dialog.dismiss();
            }
        });
        // Consumes every key so the dialog ignores them, except back, which closes it.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.setContentView(viewDialog);
        dialog.show();
    }

    @Override
    public void processFinish(JSONObject output, String identifier) {
        // A reply for a screen already left (or recreated) only closes its dialog.
        if (!isAdded()) {
            progress.dismiss();
            return;
        }
        // Read as (error present and not the empty-input parse message) or code present; so an
        // error that only says input ended at character 0, as org.json reports for an empty body,
        // falls through to normal handling.
        if (output.has("error") && !output.optString("error").contains("End of input at character 0 of") || output.has("code")) {
            progress.dismiss();
            // A missing code reads as 0, so the alert shows. A 403 signs out only inside
            // HomeActivity; elsewhere it just stops.
            if (output.optInt("code") != HttpURLConnection.HTTP_FORBIDDEN) {
                Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);
                return;
            } else if (getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).singOutUser();
            }
            return;
        }
        try {
            if (identifier != null && (identifier.equals("favorite") || identifier.equals("unfavorite"))) {
                // Status "ok" confirms the request: pinned after a PUT ("favorite"), unpinned after
                // a DELETE ("unfavorite"). Any other reply marks the offer unpinned, so an empty
                // DELETE reply also ends unpinned.
                if (output.has("status") && output.get("status").equals("ok")) {
                    offer.setIs_pinned(identifier.equals("favorite") ? 1 : 0);
                } else {
                    offer.setIs_pinned(0);
                }
                // The icon follows the stored flag, and both adapters are refreshed because either
                // list may hold this offer.
                pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
                OfferAdapter adapter = ((OfferAdapter) listViewOffer.getAdapter());
                if (adapter != null && !adapter.isEmpty()) {
                    adapter.notifyDataSetChanged();
                }

                adapter = ((OfferAdapter) listViewOfferFeatured.getAdapter());
                if (adapter != null && !adapter.isEmpty()) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                segmentsList = new ArrayList<>(Arrays.asList("Todos"));
                fullOfferList = new ArrayList<>();
                featuredOfferList = new ArrayList<>();
                offerList = new ArrayList<>();

                JSONArray jsonArray = output.optJSONArray("sales");
                // Each element is turned back into a string and parsed with Gson; all are typed
                // "Sale", so pins made from these rows use the sale endpoint.
                for (int i = 0; i < jsonArray.length(); i++) {
                    Offer offer = new Gson().fromJson(jsonArray.optString(i), Offer.class);
                    offer.setType("Sale");
                    fullOfferList.add(offer);
                    // Pinned sales join the featured list even when they are not featured.
                    if (offer.getFeatured() || offer.is_pinned()) {
                        featuredOfferList.add(offer);
                    } else {
                        offerList.add(offer);
                    }
                    if (offer.getSegments() != null && !offer.getSegments().isEmpty()) {
                        for (Segments s : offer.getSegments()) {
                            if (s != null) {
                                segmentsList.add(s.getName());
                            }
                        }
                    }
                }
                // Page counts come from the current counters, which onCreateView set to 1.
                pupulateList(featuredOfferList, listViewOfferFeatured, R.layout.item_list, CLICK_COUNT_FEATURED);
                pupulateList(offerList, listViewOffer, R.layout.item_list_offer, CLICK_COUNT_OFFER);
                progress.dismiss();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Appends a page of offers to the filtered list behind listView and sets a fresh OfferAdapter
     * over it; the target is chosen by comparing the view's id with listViewOffer's.
     */
    private void pupulateList(List<Offer> offers, ListView listView, int resId, int clickCount) {
        if (listView.getId() == listViewOffer.getId()) {
            // With no offers the whole section hides and the previous adapter stays in place.
            if (offers.isEmpty()) {
                layoutContentOffer.setVisibility(View.GONE);
                return;
            }
            layoutContentOffer.setVisibility(View.VISIBLE);

            // The limit is the size of the full unfiltered list, whichever list was passed in;
            // once the shown list reaches it, nothing is added and the page button hides. Example:
            // 12 shown of 12 regular sales hides the button.
            if (filteredOfferList.size() < offerList.size()) {
                filteredOfferList.addAll(CompomentUtil.addDataList(offers, clickCount));
            } else {
                btnPageOffer.setVisibility(View.GONE);
            }
            listView.setAdapter(new OfferAdapter(getActivity(), filteredOfferList, resId));
        } else {
            if (offers.isEmpty()) {
                layoutContentOfferFeatured.setVisibility(View.GONE);
                return;
            }
            layoutContentOfferFeatured.setVisibility(View.VISIBLE);

            if (filteredOfferFeaturedList.size() < featuredOfferList.size()) {
                filteredOfferFeaturedList.addAll(CompomentUtil.addDataList(offers, clickCount));
            } else {
                btnPageOfferFeatured.setVisibility(View.GONE);
            }
            listView.setAdapter(new OfferAdapter(getActivity(), filteredOfferFeaturedList, resId));
        }

        // Resizes the list view to fit the rows of its new adapter.
        CompomentUtil.setListViewHeightBasedOnChildren(listView);
    }

    @Override
    public void processFinish(JSONArray output, String identifier) {

    }
}
