/*
 * Shows one sale offer. The Offer comes as a serialized extra and is drawn at once, or is fetched
 * by "id" from the sale endpoint and drawn when processFinish(JSONObject) parses the reply. The
 * subtitle is set in onCreate before any load, so it shows while the fetch runs. The pin icon
 * toggles through the same connection with a "favorite" tag, and array replies are ignored.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.Tools;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalActivityOffer extends Activity implements View.OnClickListener, OnTaskCompleted {
    private static final String TAG = InternalActivityOffer.class.getSimpleName();
    /**
     * Replaced by a fetched reply, and its pinned flag is changed in place by "favorite" replies.
     */
    private Offer offer;
    private User user;

    // Connection
    private DataManager dataManager;
    private VolleyConnection connection;
    /**
     * Created only when the offer is fetched by id, and null otherwise, so every dismiss checks
     * for null.
     */
    private Progress progress;
    private ImageView pin;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs onCreateOptionsMenu so the badge shows the current shared notification count.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_offer);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));
        dataManager = new DataManager(this);
        user = dataManager.getUser();
        connection = new VolleyConnection(this);
        // Both request kinds answer through processFinish below, told apart by the tag.
        connection.delegate = this;
        offer = (Offer) getIntent().getSerializableExtra("extras");

        // With an "id_shopping" extra the name comes from Tools.getShoppingById, or " - " if that
        // throws. Otherwise the shared Constants.SHOPPING name is used.
        if (getIntent().hasExtra("id_shopping")) {
            String shoppingDefault = " - ";
            try {
                shoppingDefault = Tools.getShoppingById(getIntent().getIntExtra("id_shopping", 0));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.subtitle_intrenal)).setText(shoppingDefault + getString(R.string.subtitle_intrenal_offer));

        } else {
            ((TextView) findViewById(R.id.subtitle_intrenal)).setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_offer));
        }


        if (offer == null) {
            // Defaults to 0 when the intent carries no "id".
            int saleId = getIntent().getIntExtra("id", 0);
            progress = Progress.show(InternalActivityOffer.this, getString(R.string.load_dialog), false, false, null);
            if (user != null) {
                // Makes the stored user's token and shopping the shared values, so the request
                // sends the user token rather than the guest one.
                Constants.TOKEN_USER = user.getAuth_token();
                Constants.SHOPPING = user.getShopping();
            }
            // Untagged, so processFinish treats the reply as the full offer. A 404 here is shown
            // as an error, with no fallback endpoint.
            connection.connWs(String.format("https://api.shopping-app.example/api/sale/%s", saleId), Request.Method.GET, null, (Constants.TOKEN_USER != null) ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
        } else {
            buildScreen();
        }
    }

    /**
     * Used for both the extra and the fetched offer; on the fetch path it also closes the loading
     * dialog at the end.
     */
    private void buildScreen() {
        ((TextView) findViewById(R.id.txt_internal_offer_name)).setText(offer.getName());
        ((TextView) findViewById(R.id.txt_internal_offer_content)).setText(offer.getDescription().replaceAll("\\\\n", "\n"));

        pin = findViewById(R.id.ic_favorite);
        pin.setOnClickListener(this);
        pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);

        // A single space-separated pattern parses dates from both sources, and the output keeps
        // only day and month, as in "05/03".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatExhibit = new SimpleDateFormat("dd/MM");
        // Empty defaults mean a parse failure leaves the date views blank. dateTo is parsed first,
        // so a failure on dateFrom still shows the end day.
        String dateFrom = "";
        String dateTo = "";
        try {
            dateTo = dateFormatExhibit.format(dateFormat.parse(offer.getDate_to() != null ? offer.getDate_to() : "2015-08-17 21:29:40"));
            dateFrom = dateFormatExhibit.format(dateFormat.parse(offer.getDate_from() != null ? offer.getDate_from() : "2015-08-17 21:29:40"));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }

        ((TextView) findViewById(R.id.txt_internal_offer_date_from)).setText(dateFrom);
        ((TextView) findViewById(R.id.txt_internal_offer_date_to)).setText(dateTo);


        // Unlike the news screen, every offer gets the calendar and map buttons wired.
        findViewById(R.id.btn_save_calendar).setOnClickListener(this);
        findViewById(R.id.btn_invite_friend).setOnClickListener(this);
        findViewById(R.id.btn_view_map).setOnClickListener(this);
        findViewById(R.id.btn_shared).setOnClickListener(this);

        MyApplication.mPicasso.load(offer.getLogo())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .into(((ImageView) findViewById(R.id.img_header_internal_offer)));

        // Reached only after a fetch, since progress is null when the offer came as an extra.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // Draws the badge only when the shared count is above zero.
        if (Constants.COUNT_NOTIFICATION > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.btn_notify),
                    getResources().getDrawable(R.drawable.ic_notification), Constants.ROSA, Constants.COUNT_NOTIFICATION);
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
                // Notifications need a stored user; guests see a three-second login-required
                // alert.
                if (user != null) {
                    startActivity(new Intent(InternalActivityOffer.this, NotificationActivity.class).putExtra("extras", Constants.SHOPPING));
                } else {
                    Alert.show(InternalActivityOffer.this, false, getString(R.string.login_required), 3000L);
                }
                break;
            case R.id.btn_spotify:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/exampleuser?si=EXAMPLE_SHARE_ID"));
                startActivity(intent);
                break;
            case R.id.btn_search:
                startActivity(new Intent(InternalActivityOffer.this, SearchActivity.class));
                break;
            case R.id.action_share:
                String shareText = "Quer ver as promoções que estão acontecendo no shopping agora? É só baixar o APP Vila Aurora e aproveitar! " +
                        "\nhttps://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8";
                CompomentUtil.Shared(InternalActivityOffer.this, shareText, "", "");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save_calendar:
                try {
                    // Raw date strings go to CompomentUtil.saveCalendar, and a ParseException from
                    // it is only logged.
                    CompomentUtil.saveCalendar(this, offer.getName(), "Nome do Shopping", offer.getDescription(), offer.getDate_from(), offer.getDate_to());
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case R.id.btn_invite_friend:
                // The subject is "Promoção " plus the offer name, a slash and the mall name. The
                // body is the description followed by the fixed invite text and store links.
                CompomentUtil.sendEmail(this, "Promoção " + offer.getName() + "/" + Constants.SHOPPING.getName(), offer.getDescription() + "\n" + "Baixe o applicativo do Grupo Vila Aurora para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8");
                break;
            case R.id.btn_view_map:
                // Opens the indoor map screen with no extras.
                startActivity(new Intent(InternalActivityOffer.this, InternalActivityIndoorsMap.class));
                break;
            case R.id.btn_shared:
                String subjectOffer = "Promoção " + offer.getName() + "/" + Constants.SHOPPING.getName();
                // Sends the same body as the email invite, with the same subject passed last.
                CompomentUtil.Shared(this, offer.getDescription() + "\n" + "Baixe o applicativo do Grupo Vila Aurora para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8", "", subjectOffer);
                break;
            case R.id.ic_favorite:
                try {
                    addFavoriteOffer();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Needs a user token. Sends DELETE for a pinned offer and PUT otherwise, tagged "favorite" so
     * processFinish updates the pin icon.
     */
    private void addFavoriteOffer() throws JSONException {
        if (Constants.TOKEN_USER != null) {
            JSONObject jsonObject = new JSONObject();
            // The id is sent as a string under "sale_id".
            jsonObject.put("sale_id", String.valueOf(offer.getid()));
            Log.e(TAG, jsonObject.toString() + " is pinned " + offer.is_pinned());
            // A pinned offer sends DELETE and an unpinned one sends PUT, so each tap requests the
            // opposite state.
            connection.connWs("https://api.shopping-app.example/api/customer/pin/sale", offer.is_pinned() ? Request.Method.DELETE : Request.Method.PUT, jsonObject, Constants.TOKEN_USER, "favorite");
        } else {
            Alert.show(InternalActivityOffer.this, false, getString(R.string.login_required), 3000L);
        }
    }

    @Override
    public void processFinish(JSONObject output, String tag) {

        // Checked before any tag handling: a "code", or an "error" without the phrase "End of
        // input at character 0 of", shows the not-found alert. Pin replies that fail this way
        // leave the icon as it was.
        if ((output.has("error") && !output.optString("error").contains("End of input at character 0 of")) || output.has("code")) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            Alert.show(InternalActivityOffer.this, false, getString(R.string.erro_ws_not_found), 3000L);
            return;
        }
        try {
            if (tag != null && tag.equals("favorite")) {
                // Only status "ok" to a pin (the offer was unpinned) marks it pinned; any other
                // reply, an "ok" to an unpin included, marks it unpinned.
                if (output.has("status") && output.get("status").equals("ok") && !offer.is_pinned()) {
                    offer.setIs_pinned(1);
                } else {
                    offer.setIs_pinned(0);
                }
                // Redraws the icon from the flag just set.
                pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
            } else {
                // The untagged reply is the full sale. It is mapped into a new Offer and drawn,
                // and buildScreen closes the loading dialog.
                offer = new Gson().fromJson(output.toString(), Offer.class);
                buildScreen();
            }
        } catch (JSONException e) {
            Log.e(InternalActivityOffer.TAG, e.getMessage());
        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) {
    }
}
