/*
 * Shows one store with its related offers and news, and lets a signed-in user pin the store as a
 * favorite. onCreate sends two requests tagged "stores" and "info" through one VolleyConnection
 * whose delegate is this activity, and replies return to the JSONArray or JSONObject processFinish
 * by tag. The "info" reply replaces store with the fuller storeInfo and sets up the heart icon.
 * The favorite request, also an array call, flips the pin flag and the push channel subscription.
 * A progress dialog opened in onCreate is closed by the array callback or by an error on the
 * object one.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.adapter.OfferAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.Stores;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalActivityStore extends Activity implements OnTaskCompleted, AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = InternalActivityStore.class.getSimpleName();

    private Progress progress;
    /**
     * store starts as the intent extra and becomes storeInfo once "info" arrives; storeInfo stays
     * null until then.
     */
    private Stores store, storeInfo;
    private DataManager dataManager;
    private ListView offerListView;
    private ListView otherListView;
    private TextView txtOffersCount;
    private TextView txtOtherCount;
    private VolleyConnection connection;
    /**
     * Shows how many related items the "stores" reply holds.
     */
    private TextView badge;
    /**
     * Set only in the "info" branch; the favorite reply redraws it.
     */
    private ImageView pin;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_store);

        //CUSTOM ACTIONBAR
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        // Cast unchecked; getLogo(), getName() and getId() below assume a non-null Stores with a
        // non-null logo string.
        store = (Stores) getIntent().getSerializableExtra("extras");

        dataManager = new DataManager(this);
        user = dataManager.getUser();

        // An empty logo skips loading, leaving whatever the header view shows from the layout.
        if (!store.getLogo().isEmpty()) {
            MyApplication.mPicasso.load(store.getLogo())
                    .placeholder(R.drawable.ic_placeholder)
                    .into((ImageView) findViewById(R.id.img_header_internal_store));
        }

        badge = findViewById(R.id.icon_badge);

        TextView txtName = findViewById(R.id.txt_internal_store_name);
        txtName.setText(store.getName());

        TextView txtSubtitle = findViewById(R.id.subtitle_intrenal);
        txtSubtitle.setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_store));

        otherListView = findViewById(R.id.list_internal_store_news);
        otherListView.setOnItemClickListener(this);
        // Both lists share this activity as click listener; onItemClick picks the target screen
        // from the clicked item's type.
        otherListView.setFocusable(false);

        offerListView = findViewById(R.id.list_internal_store_offer);
        offerListView.setOnItemClickListener(this);
        offerListView.setFocusable(false);

        txtOffersCount = findViewById(R.id.txt_offers_count);
        txtOtherCount = findViewById(R.id.txt_news_count);

        findViewById(R.id.btn_invite_friend).setOnClickListener(this);
        findViewById(R.id.btn_view_map).setOnClickListener(this);
        findViewById(R.id.btn_shared).setOnClickListener(this);

        connection = new VolleyConnection(this);
        connection.delegate = this;
        // Each request uses the user token when set, else the guest token. The related list goes
        // through the array call tagged "stores", the store detail through the object call tagged
        // "info", and the replies can arrive in either order. The progress dialog is shown only
        // after both are queued.
        connection.connWsArray(String.format("https://shopping-api.example/api/store/%s/related", store.getId()), Request.Method.GET, null,
                Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "stores");

        connection.connWs(String.format("https://shopping-api.example/api/store/%s", store.getId()), Request.Method.GET, null,
                Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "info");

        //EXIBE A PROGRESSBAR ENQUANTO CARREGA A REQUISIÇÃO
        progress = Progress.show(InternalActivityStore.this, getString(R.string.load_dialog), true, false, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        if (Constants.COUNT_NOTIFICATION > 0) {
            ActionItemBadge.update(
                    this,
                    menu.findItem(R.id.btn_notify),
                    getResources().getDrawable(R.drawable.ic_notification),
                    Constants.ROSA, Constants.COUNT_NOTIFICATION
            );
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_notify:
                if (user != null) {
                    startActivity(new Intent(this, NotificationActivity.class).putExtra("extras", Constants.SHOPPING));
                } else {
                    Alert.show(this, false, getString(R.string.login_required), 3000);
                }
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addFavoriteStore() {

        // Guests get a login notice; no request is made and the heart does not change.
        if (Constants.TOKEN_USER != null) {
            Map<String, String> params = new HashMap<>();
            params.put("store_id", String.valueOf(store.getId()));
            // The method follows the current pin flag on store: DELETE when it is pinned, PUT
            // otherwise. The favorite callback flips that flag, so the next tap sends the other
            // method.
            connection.connWsArray("https://shopping-api.example/api/customer/preferences/brand", store.is_pinned() ? Request.Method.DELETE : Request.Method.PUT, new JSONObject(params),
                    Constants.TOKEN_USER, "favorite");
        } else {
            Alert.show(this, true, getString(R.string.login_required), 3000);
        }
    }

    @Override
    public void processFinish(JSONObject output, String tag) {

        // A reply holding either an error key or a code key counts as failed.
        if (!output.has("error") && !output.has("code")) {

            if (tag != null && tag.equals("info")) {

                // storeInfo is set only here. The invite and share buttons read its name and
                // description, so they do nothing until this response has arrived.
                storeInfo = new Gson().fromJson(output.toString(), Stores.class);

                TextView txtDescription = findViewById(R.id.txt_internal_store_description);
                // A backslash followed by n, stored as two plain characters, becomes a real line
                // break.
                txtDescription.setText(storeInfo.getDescription().replaceAll("\\\\n", "\n"));

                //configura o ícone de favorito da loja
                pin = findViewById(R.id.ic_favorite);
                // The heart becomes clickable only here, in the same branch that replaces store
                // with storeInfo, so a favorite toggle always works on the loaded store.
                pin.setOnClickListener(this);
                // The first heart icon comes from storeInfo, which then replaces store, so later
                // toggles read and update the pin state and channel the heart shows.
                pin.setImageResource(storeInfo.is_pinned() ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
                store = storeInfo;

                //prenche os campos de acordo com a loja
                Map<Integer, GenericLayout> fields = new HashMap<>();
                // Each entry maps a row layout id to its label and value; HashMap order is
                // undefined, but each row is filled on its own, so order does not matter.
                fields.put(R.id.segment, new GenericLayout("Segmento:", storeInfo.segmentsToString()));
                fields.put(R.id.site, new GenericLayout("Site:", storeInfo.getSite()));

                //percorre os campos
                for (Integer field : fields.keySet()) {
                    GenericLayout genericLayout = fields.get(field);
                    LinearLayout layout = findViewById(field);

                    // A null value hides the whole row, e.g. a store with no site loses its Site
                    // row.
                    if (genericLayout.content != null) {

                        TextView label = layout.findViewById(R.id.item_label);
                        TextView info = layout.findViewById(R.id.item_info);

                        label.setText(genericLayout.item);
                        info.setText(genericLayout.content);

                        if (genericLayout.item.equalsIgnoreCase("Telefone:")) {
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = CompomentUtil.getPhoneDialIntent(genericLayout.content);
                                    startActivity(intent);
                                }
                            });
                        } else if (genericLayout.item.equalsIgnoreCase("Site:")) {
                            // Taps on the site row open the value through the browser intent built
                            // by CompomentUtil.
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = CompomentUtil.getBrowserIntent(genericLayout.content);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            // Any error reply closes the progress dialog here, even if the "stores" reply is still
            // pending.
            progress.dismiss();
            Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) {

        List<Offer> offers, others;
        Offer offer;

        try {
            if (tag != null && tag.equals("stores")) {

                // An empty array hides the badge and both sections. The getJSONObject(0) just
                // below then throws JSONException, which the catch logs, and the method goes on to
                // close the progress dialog.
                if (output.length() <= 0) {

                    badge.setVisibility(View.GONE);

                    findViewById(R.id.layout_content_offer).setVisibility(View.GONE);
                    findViewById(R.id.layout_content_news).setVisibility(View.GONE);
                }

                if (output.getJSONObject(0).has("error") || output.getJSONObject(0).has("code")) {
                    Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
                    return;
                }

                // The count covers every item, sales and others together.
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(output.length()));

                offers = new ArrayList<>();
                others = new ArrayList<>();

                // Each element is read back as a JSON string and parsed; type "Sale" goes to
                // offers, anything else to others. E.g. types Sale, News, Sale give two offers,
                // one other and a badge of 3.
                for (int i = 0; i < output.length(); i++) {

                    offer = new Gson().fromJson(output.optString(i), Offer.class);
                    if (offer.getType().equals("Sale"))
                        offers.add(offer);
                    else
                        others.add(offer);
                }

                pupulateList(offers, others);

            } else if (tag != null && tag.equals("favorite")) {

                // Here only a first element holding both error and code is taken as failure,
                // unlike the either-key test used for the other replies.
                if (output.length() > 0 && output.getJSONObject(0).has("error") && output.getJSONObject(0).has("code")) {
                    Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
                    return;
                }

                // Channel changes are made on the current installation and saved once below,
                // whichever branch ran.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                // status on: "ok" to an add; an "ok" to a remove, or any other status, is off
                if (output.getJSONObject(0).has("status") && output.getJSONObject(0).get("status").equals("ok") && !store.is_pinned()) {
                    try {
                        Alert.show(this, false, getString(R.string.favorite_on), 1500);
                        store.setIs_pinned(1);
                        // Errors while changing channels are ignored after the flag is already
                        // set, so the heart still follows the reply.
                        installation.add("channels", store.getChannel());
                    } catch (Exception e) {
                        // falha ao atualizar os canais é ignorada
                    }
                } else { // status off
                    try {
                        Alert.show(this, false, getString(R.string.favorite_off), 1500);
                        // setIs_pinned takes 1 or 0; is_pinned() reads the flag back as a boolean.
                        store.setIs_pinned(0);
                        installation.removeAll("channels", Arrays.asList(store.getChannel()));
                    } catch (Exception e) {
                        // falha ao atualizar os canais é ignorada
                    }
                }
                // Saves asynchronously; the heart is redrawn below without waiting for the save.
                installation.saveInBackground();

                // Redraws from the flag just set, so the next tap in addFavoriteStore sends the
                // opposite method.
                pin.setImageResource(store.is_pinned() ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // Reached after both array branches unless they returned early; the isShowing check skips
        // a dialog that an earlier path already dismissed.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Called once per successful "stores" reply, with the lists split by type.
     */
    private void pupulateList(List<Offer> offerList, List<Offer> otherList) {

        // OFERTAS
        if (offerList.isEmpty()) {
            // An empty list hides its whole section rather than showing an empty list.
            findViewById(R.id.layout_content_offer).setVisibility(View.GONE);
        } else {
            final OfferAdapter adapter = new OfferAdapter(this, offerList, R.layout.item_list);
            // Appends the count to the label's current text, e.g. a label reading Offers with two
            // items becomes Offers (2); a second call would append again.
            txtOffersCount.setText(txtOffersCount.getText() + " (" + adapter.getCount() + ")");
            offerListView.setAdapter(adapter);
            // Called after setAdapter so it works with the adapter just set.
            CompomentUtil.setListViewHeightBasedOnChildren(offerListView);
        }

        // OUTROS
        if (otherList.isEmpty()) {
            findViewById(R.id.layout_content_news).setVisibility(View.GONE);
        } else {
            final OfferAdapter adapter = new OfferAdapter(this, otherList, R.layout.item_list);
            txtOtherCount.setText(txtOtherCount.getText() + " (" + adapter.getCount() + ")");
            otherListView.setAdapter(adapter);
            CompomentUtil.setListViewHeightBasedOnChildren(otherListView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Offer offer = (Offer) adapterView.getItemAtPosition(i);
        // Uses the same Sale test as the split in processFinish, so offers open the offer screen
        // and every other type opens the news screen, each given the item id.
        Intent intent = (offer.getType().equals("Sale")) ?
                new Intent(this, InternalActivityOffer.class).putExtra("id", offer.getid()) :
                new Intent(this, InternalActivityNews.class).putExtra("id", offer.getid());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_invite_friend:
                // Nothing to send until the "info" response has loaded storeInfo.
                if (storeInfo == null) break;
                // The subject joins Loja and the store name without a space, e.g. LojaX/Y for
                // store X in shopping Y.
                String subject = "Loja" + store.getName() + "/" + Constants.SHOPPING.getName();
                String content = storeInfo.getName() + "\n" + storeInfo.getDescription() + "\n" +
                        "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=com.example.app \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                CompomentUtil.sendEmail(this, subject, content);
                break;
            case R.id.btn_shared:
                if (storeInfo == null) break;
                String shareSubject = "Loja" + store.getName() + "/" + Constants.SHOPPING.getName();
                String text = storeInfo.getName() + "\n" + storeInfo.getDescription() + "\n" +
                        "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=com.example.app \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                CompomentUtil.Shared(this, text, "", shareSubject);
                break;
            // The heart view gets this listener only after "info" loads.
            case R.id.ic_favorite:
                addFavoriteStore();
                break;
        }
    }

    /**
     * Pairs a row label with its value; a null value hides that row in the "info" handling.
     */
    private class GenericLayout {
        String item;
        String content;

        public GenericLayout(String item, String content) {
            this.item = item;
            this.content = content;
        }
    }
}
