/*
 * Shows one news item or event and a list of related items. The item arrives either as a
 * serialized Offer extra, which is drawn at once, or as an "id" extra. An "id" is fetched from the
 * news endpoint and, on a 404, retried against the event endpoint. processFinish(JSONObject) then
 * parses the reply into the offer field and calls buildScreen. buildScreen fills the views and
 * requests related items, whose array reply lands in processFinish(JSONArray) and fills the list.
 * Pin toggles reuse the same connection, are told apart by their "favorite" tag, and flip the
 * pinned flag on the shared offer field.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.adapter.NewsAdapter;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalActivityNews extends Activity implements OnTaskCompleted, View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String TAG = InternalActivityNews.class.getSimpleName();
    /**
     * The item on screen. An untagged or "event" object reply replaces it entirely, while a
     * "favorite" reply only changes its pinned flag in place.
     */
    private Offer offer;
    private User user;
    /**
     * Set only when no Offer extra was given, and 0 when the intent has no "id" either. The event
     * retry in processFinish reads it again.
     */
    private int offerId;

    // Connection
    private DataManager dataManager;
    private VolleyConnection connection;
    /**
     * Created only on the fetch-by-id path and null when the item came as an extra, which is why
     * every dismiss outside processFinish's success branch checks for null first.
     */
    private Progress progress;
    private ImageView pin;

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so the notification badge picks up the current
        // shared count each time the screen returns.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internal_news);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));
        dataManager = new DataManager(this);
        user = dataManager.getUser();
        connection = new VolleyConnection(this);
        // Every reply from this connection comes back through one of the two processFinish
        // overloads below, with the tag passed to the request.
        connection.delegate = this;

        // An Offer under "extras" skips the network load; without it the screen waits for the
        // fetch below before anything is drawn.
        offer = (Offer) getIntent().getSerializableExtra("extras");
        if (offer == null) {
            offerId = getIntent().getIntExtra("id", 0);
            progress = Progress.show(InternalActivityNews.this, getString(R.string.load_dialog), false, false, null);
            // Copies the stored user's token and shopping into the shared Constants, so the
            // request below sends the user token instead of the guest one.
            if (user != null) {
                Constants.TOKEN_USER = user.getAuth_token();
                Constants.SHOPPING = user.getShopping();
            }
            // Sent with a null tag on purpose, because processFinish retries as an event only for
            // an untagged 404.
            connection.connWs(String.format("https://api.shopping-app.example/api/news/%s", offerId), Request.Method.GET, null, (Constants.TOKEN_USER != null) ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
        } else {
            buildScreen(false);
        }
    }

    /**
     * isNewsEditor picks the incoming date pattern: true when called after a fetch, where dates
     * have a 'T' between date and time, and false for an Offer passed as an extra, where they have
     * a space. The offer field must already be set.
     */
    private void buildScreen(boolean isNewsEditor) {

        ((TextView) findViewById(R.id.txt_internal_news_name)).setText(offer.getName());
        ((TextView) findViewById(R.id.content_description)).setText(offer.getDescription().replaceAll("\\\\n", "\n"));

        // With an "id_shopping" extra the mall name comes from Tools.getShoppingById, and if that
        // throws the subtitle starts with " - ". Without the extra, the shared Constants.SHOPPING
        // name is used.
        if (getIntent().hasExtra("id_shopping")) {
            String shoppingDefault = " - ";
            try {
                shoppingDefault = Tools.getShoppingById(getIntent().getIntExtra("id_shopping", 0));
            } catch (Exception e) {
            }
            ((TextView) findViewById(R.id.subtitle_intrenal)).setText(shoppingDefault + getString(R.string.subtitle_intrenal_news));

        } else {
            ((TextView) findViewById(R.id.subtitle_intrenal)).setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_news));
        }
        ((ImageView) findViewById(R.id.icon_badge_header)).setImageResource(offer.getType().equals("1") ? R.drawable.ic_notice_badge : R.drawable.ic_event_badge);

        SimpleDateFormat dateFormat;

        // Whichever pattern parses the value, the result is reformatted to day and month only, so
        // a value on day 5 of month 3 shows as "05/03".
        if (isNewsEditor) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        SimpleDateFormat dateFormatExhibit = new SimpleDateFormat("dd/MM");
        TextView txt_text_from = findViewById(R.id.txt_internal_news_text_from);
        TextView txt_text_to = findViewById(R.id.txt_internal_news_text_to);
        TextView txt_date_from = findViewById(R.id.txt_internal_news_date_from);
        TextView txt_date_to = findViewById(R.id.txt_internal_news_date_to);

        try {
            // Type "1" is handled as a notice: it shows only the creation day and hides the start
            // fields and the calendar button. Any other type shows a start and end day and wires
            // the calendar button. A missing date falls back to a fixed timestamp string.
            if (offer.getType().equals("1")) {
                ((TextView) findViewById(R.id.txt_internal_news_text_to)).setText("Publicado em: ");
                ((TextView) findViewById(R.id.txt_internal_news_date_to)).setText(dateFormatExhibit.format(dateFormat.parse(
                                offer.getCreated_at() != null ? offer.getCreated_at() : "2015-08-17 21:29:40"))
                );
                txt_text_from.setVisibility(View.GONE);
                txt_date_from.setVisibility(View.GONE);
                findViewById(R.id.btn_save_calendar).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.txt_internal_news_date_to)).setText(dateFormatExhibit.format(dateFormat.parse(
                                offer.getDate_to() != null ? offer.getDate_to() : "2015-08-17 21:29:40"))
                );
                ((TextView) findViewById(R.id.txt_internal_news_date_from)).setText(dateFormatExhibit.format(dateFormat.parse(
                                offer.getDate_from() != null ? offer.getDate_from() : "2015-08-17 21:29:40"))
                );
                findViewById(R.id.btn_save_calendar).setOnClickListener(this);
            }
        } catch (ParseException e) {
            // A parse failure skips the rest of the date block, so later date views keep their
            // layout text and, for non-notices, the calendar button gets no listener. The screen
            // still finishes building.
            Log.e(TAG, e.getMessage());
        }

        findViewById(R.id.btn_invite_friend).setOnClickListener(this);
        findViewById(R.id.btn_shared).setOnClickListener(this);

        pin = findViewById(R.id.ic_favorite);
        // The icon mirrors the flag read here and is redrawn by processFinish after each pin
        // reply.
        pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
        pin.setOnClickListener(this);

        // Shows the placeholder until the logo loads, and fit() scales the image to the header
        // view's size.
        MyApplication.mPicasso.load(offer.getLogo())
                .placeholder(R.drawable.ic_placeholder)
                .fit()
                .into(((ImageView) findViewById(R.id.img_header_internal_news)));

        // Related items come back as a JSON array, so this goes through connWsArray and lands in
        // processFinish(JSONArray). It is untagged and uses the user token when one is set.
        connection.connWsArray(String.format("https://api.shopping-app.example/api/news/%s/related", offer.getid()), Request.Method.GET, null, (Constants.TOKEN_USER != null) ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        // The badge is drawn only for a positive shared count; at zero the plain menu icon stays.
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
                // Notifications need a stored user; guests get a three-second login-required alert
                // instead.
                if (user != null) {
                    startActivity(new Intent(InternalActivityNews.this, NotificationActivity.class).putExtra("extras", Constants.SHOPPING));
                } else {
                    Alert.show(InternalActivityNews.this, false, getString(R.string.login_required), 3000L);
                }
                break;
            case R.id.btn_spotify:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/exampleuser?si=EXAMPLE_SHARE_ID"));
                startActivity(intent);
                break;
            case R.id.btn_search:
                startActivity(new Intent(InternalActivityNews.this, SearchActivity.class));
                break;
            case R.id.action_share:
                String shareText = "Quer ver as promoções que estão acontecendo no shopping agora? É só baixar o APP Vila Aurora e aproveitar! " +
                        "\nhttps://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8";
                CompomentUtil.Shared(InternalActivityNews.this, shareText, "", "");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void processFinish(JSONObject output, String tag) {
        try {
            // A reply fails when it has a "code", or an "error" whose text lacks the phrase "End
            // of input at character 0 of". An error containing that phrase passes through to the
            // tag handling below.
            if ((output.has("error") && !output.optString("error").contains("End of input at character 0 of")) || output.has("code")) {
                // Not found as news: retry the same id as an event
                if (output.optInt("code") == HttpURLConnection.HTTP_NOT_FOUND && tag == null) {
                    // offerId is set only when the screen was opened by id, so this retry always
                    // queries the id from the intent. Tagged "event", so a 404 on it is not retried.
                    connection.connWs(String.format("https://api.shopping-app.example/api/event/%s", offerId), Request.Method.GET, null, (Constants.TOKEN_USER != null) ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "event");
                    return;
                }
                // Also reached for a pin reply, where progress may be null, so it is checked
                // before dismissing.
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Alert.show(InternalActivityNews.this, false, getString(R.string.erro_ws_not_found), 3000L);
                return;
            }

            // The "favorite" tag marks a pin request. Only status "ok" to a pin (the item was
            // unpinned) sets it pinned; any other reply, an "ok" to an unpin included, sets it
            // unpinned.
            if (tag != null && tag.equals("favorite")) {
                if (output.has("status") && output.get("status").equals("ok") && !offer.is_pinned()) {
                    offer.setIs_pinned(1);
                } else {
                    offer.setIs_pinned(0);
                }
                // Redraws the icon from the flag just set, so the screen matches the stored state
                // even when the request reported failure.
                pin.setImageResource(offer.is_pinned() ? R.drawable.ic_pin_on : R.drawable.ic_pin_off);
            } else {
                // Any reply that is not tagged "favorite" and passed the checks is the full item.
                // Gson maps it to a new Offer, the screen is built with the 'T' date pattern, and
                // the loading dialog from onCreate is closed.
                offer = new Gson().fromJson(output.toString(), Offer.class);
                buildScreen(true);
                progress.dismiss();
            }
        } catch (JSONException e) {
            Log.e(InternalActivityNews.TAG, e.getMessage());
        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) {


        // An empty related list hides the whole related-content block rather than showing an empty
        // list.
        if (output.length() == 0){
            findViewById(R.id.layout_content).setVisibility(View.GONE);
            return;
        }

        try {
            // Only the first element is checked for "error" or "code". A failure there discards
            // the whole array.
            if (output.getJSONObject(0).has("error") || output.getJSONObject(0).has("code")) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Alert.show(InternalActivityNews.this, false, getString(R.string.erro_ws_not_found), 3000L);
                return;
            }
            List<Offer> listNews = new ArrayList<>();
            for (int i = 0; i < output.length(); i++) {
                // Each element is read back as a JSON string and parsed into its own Offer.
                listNews.add(new Gson().fromJson(output.getString(i), Offer.class));
            }
            populateList(listNews);
        } catch (JSONException e) {
            Log.e(InternalActivityNews.TAG, e.getMessage());
        }
    }

    private void populateList(List<Offer> listNews) {
        ListView relatedNewsList = findViewById(R.id.list_related_news);
        // Row taps go to onItemClick, which opens the tapped item in a new instance of this
        // screen.
        relatedNewsList.setOnItemClickListener(this);
        relatedNewsList.setFocusable(false);
        relatedNewsList.setAdapter(new NewsAdapter(this, listNews, R.layout.item_list_news));
        CompomentUtil.setListViewHeightBasedOnChildren(relatedNewsList);
    }

    /**
     * Pinning requires a user token. Pinned items send DELETE and unpinned items send PUT, so one call
     * toggles the state. The reply is tagged "favorite" for processFinish.
     */
    private void addFavoriteEvent(Offer eventSelected) throws JSONException {
        if (Constants.TOKEN_USER != null) {
            JSONObject jsonObject = new JSONObject();
            // The id goes in the body as a string under "news_id".
            jsonObject.put("news_id", String.valueOf(eventSelected.getid()));
            Log.e(TAG, jsonObject.toString() + " is pinned " + eventSelected.is_pinned());
            connection.connWs("https://api.shopping-app.example/api/customer/pin/news", eventSelected.is_pinned() ? Request.Method.DELETE : Request.Method.PUT, jsonObject, Constants.TOKEN_USER, "favorite");
        } else {
            Alert.show(InternalActivityNews.this, false, getString(R.string.login_required), 3000L);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_invite_friend:
                // The email body is the item name, a line break, then the fixed invite text with
                // store links. The subject is "Notícias " followed by the shared mall name.
                String subjectNewsShared = "Notícias " + Constants.SHOPPING.getName();
                String longStringNewsShared = offer.getName() + "\n";
                CompomentUtil.sendEmail(this, subjectNewsShared, longStringNewsShared + "Baixe o applicativo do Grupo Vila Aurora para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8");
                break;
            case R.id.btn_save_calendar:
                try {
                    // Passes the raw date strings; a ParseException from
                    // CompomentUtil.saveCalendar is only logged. This listener is wired only for
                    // non-notice items.
                    CompomentUtil.saveCalendar(this, offer.getName(), "Nome do Shopping", offer.getDescription(), offer.getDate_from(), offer.getDate_to());
                } catch (ParseException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            case R.id.btn_shared:
                String subjectNews = "Notícias " + Constants.SHOPPING.getName();
                String longStringNews = offer.getName() + "\n";
                // Builds the same body as the email invite, with the subject passed as the last
                // argument.
                CompomentUtil.Shared(this, longStringNews + "Baixe o applicativo do Grupo Vila Aurora para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=YOUR_APP_ID" +
                        " \nhttps://itunes.apple.com/br/app/example-app/idYOUR_APP_ID?mt=8", "", subjectNews);
                break;
            case R.id.ic_favorite:
                try {
                    // A JSONException while building the request body is printed and the pin state
                    // is left unchanged.
                    addFavoriteEvent(offer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's Offer becomes the new instance's "extras", so it draws at once without
        // a fetch. finish() then keeps these screens from stacking.
        Offer listItem = (Offer) parent.getItemAtPosition(position);
        startActivity(new Intent(InternalActivityNews.this, InternalActivityNews.class).putExtra("extras", listItem));
        finish();
    }
}
