/*
 * Shows one store's details on a screen, fetched from a backend, along with its related items
 * split into news and offers, and lets a logged-in user pin or unpin it as a favorite. onCreate
 * reads the Gastronomy passed in the Intent and starts two requests in parallel. The object reply
 * goes to the first processFinish, which fills the header. The array replies go to the second
 * processFinish, which either fills the two lists or applies a favorite result and updates the
 * Parse "channels" subscription. Both handlers share the progress dialog and the gastronomy field,
 * which toggleFavorite reads for the id and the current pin state.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.adapter.OfferAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.Offer;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.TextView;

import android.app.ActionBar;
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
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalActivityGastronomy extends Activity implements OnTaskCompleted, AdapterView.OnItemClickListener,
																   View.OnClickListener {

	private static final String TAG = InternalActivityGastronomy.class.getSimpleName();
	/**
	 * Format appended to a list title; for a count of 3 it gives "(3)".
	 */
	private static final String COUNT = "(%d)";
	/**
	 * The related and favorite tags come back through the JSONArray callback, and the info tag
	 * through the JSONObject callback.
	 */
	private static final String GASTRONOMY_RELATED_TAG = "gastronomy_featured";
	private static final String GASTRONOMY_INFO_TAG = "gastronomy";
	private static final String FAVORITE_TAG = "favorite";

	private User user;
	/**
	 * gastronomy is the copy from the Intent and carries the pin state that toggleFavorite reads,
	 * until the heart is drawn from remoteGastronomyInfo, which then replaces it.
	 * remoteGastronomyInfo is filled only by the GASTRONOMY_INFO_TAG response.
	 */
	private Gastronomy remoteGastronomyInfo, gastronomy;
	/**
	 * Sales plus events of the Intent copy; it is shown on counterBadge only when above zero.
	 */
	private int counterBadgeValue;

    private ImageView gastronomyLogo, heartPin;
    private TextView gastronomyName, counterBadge, gastronomyDescription, offersTitle, newsTitle;
    private View gastronomySegments, gastronomyPhone, gastronomySite;
	private ListView gastronomyOffers, gastronomyNews;

	/**
	 * Created empty in onCreate and filled only by populateLists, so the isEmpty checks in
	 * initializeOffersAndNewsListViews see just the related response.
	 */
	private List<Offer> offersList, newsList;

	/**
	 * One dialog shown in onCreate; each handler dismisses it if it is still showing, so whichever
	 * reply arrives first closes it.
	 */
	private Progress progress;
	private VolleyConnection volleyConnection;

	@Override
	protected void onResume() {
		// Makes onCreateOptionsMenu run again, so the notification badge follows the current
		// Constants.COUNT_NOTIFICATION after returning from another screen.
		super.onResume();

    	// call this method on the Activity resume
    	invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_internal_gastronomy);

		initializeActionBar();

		// Falls back to the guest token when no user is logged in; the favorite request sends
		// TOKEN_USER instead, which onClick only allows when it is set.
		String token = Constants.TOKEN_USER == null ? Constants.TOKEN_GUEST : Constants.TOKEN_USER;
		newsList = new ArrayList<>();
		offersList = new ArrayList<>();
		volleyConnection = new VolleyConnection(this);
		// Without the delegate, no response would reach either processFinish.
		volleyConnection.delegate = this;
		user = new DataManager(this).getUser();

		// Has to run before the requests, because it reads gastronomy from the Intent and both
		// URLs are built from its id.
		findComponents();
		progress = Progress.show(this, getString(R.string.load_dialog), false, false, null);
		// The two requests are independent, and the shown code does not fix which reply comes
		// first.
		volleyConnection.connWs(String.format("https://backend.example/api/restaurant/%s", gastronomy.getId()), Request.Method.GET, null,
				token, GASTRONOMY_INFO_TAG);
		volleyConnection.connWsArray(String.format("https://backend.example/api/store/%s/related", gastronomy.getId()), Request.Method.GET,
				null, token, GASTRONOMY_RELATED_TAG);
	}

    /**
     * Runs only after the info reply parses; fills the name, logo and three rows, each row being a
     * layout with its own item_label and item_info views.
     */
    private void initializeGastronomyInfoComponents() {
        gastronomyName.setText(remoteGastronomyInfo.getName());
		MyApplication.mPicasso.load(remoteGastronomyInfo.getLogo())
				.placeholder(R.drawable.ic_placeholder).into(gastronomyLogo);

		TextView gastronomySegmentsLabel = gastronomySegments.findViewById(R.id.item_label);
		TextView gastronomySegmentsInfo = gastronomySegments.findViewById(R.id.item_info);
		TextView gastronomyPhoneLabel = gastronomyPhone.findViewById(R.id.item_label);
		TextView gastronomyPhoneInfo = gastronomyPhone.findViewById(R.id.item_info);
		TextView gastronomySiteLabel = gastronomySite.findViewById(R.id.item_label);
		TextView gastronomySiteInfo = gastronomySite.findViewById(R.id.item_info);

		gastronomySegmentsLabel.setText(getString(R.string.gastronomy_segments_label));
		gastronomySegmentsInfo.setText(remoteGastronomyInfo.segmentsToString());
		gastronomyPhoneLabel.setText(getString(R.string.gastronomy_phone_label));
		gastronomySiteLabel.setText(getString(R.string.gastronomy_site_label));

        // Just for precaution
        if (remoteGastronomyInfo != null) {
            int image_id = remoteGastronomyInfo.getIs_pinned() ? R.drawable.ic_heart_on : R.drawable.ic_heart_off;
            heartPin.setImageResource(image_id);
            // From here on toggleFavorite and the favorite handler read the server's id and pin
            // state, not the Intent copy.
            gastronomy = remoteGastronomyInfo;
            gastronomyPhoneInfo.setText(remoteGastronomyInfo.getPhone());
            gastronomySiteInfo.setText(remoteGastronomyInfo.getSite());
            // The regex matches a literal backslash followed by n, so text stored as a\nb with
            // those two characters is shown on two lines.
            gastronomyDescription.setText(remoteGastronomyInfo.getDescription().replaceAll("\\\\n", "\n"));
        }
    }

	/**
	 * Called once, after the related reply is split; an empty list hides its divider, list and
	 * title, otherwise it gets an adapter and a click listener.
	 */
	private void initializeOffersAndNewsListViews() {
		if (offersList.isEmpty()) {
			findViewById(R.id.offer_list_divider).setVisibility(View.GONE);
			gastronomyOffers.setVisibility(View.GONE);
			offersTitle.setVisibility(View.GONE);
		}
		else {
			OfferAdapter offerAdapter = new OfferAdapter(this, offersList, R.layout.item_list);
			gastronomyOffers.setAdapter(offerAdapter);
			gastronomyOffers.setOnItemClickListener(this);
			CompomentUtil.setListViewHeightBasedOnChildren(gastronomyOffers);
			// Appends to the title from the layout, so a title "Offers" with 2 items becomes
			// "Offers(2)"; a second call would append another count.
			String updatedOfferTitle =
					offersTitle.getText().toString().concat(String.format(COUNT, offerAdapter.getCount()));
			offersTitle.setText(updatedOfferTitle);
		}

		if (newsList.isEmpty()) {
			findViewById(R.id.news_list_divider).setVisibility(View.GONE);
			gastronomyNews.setVisibility(View.GONE);
			newsTitle.setVisibility(View.GONE);
		}
		else {
			OfferAdapter offerAdapter = new OfferAdapter(this, newsList, R.layout.item_list);
			gastronomyNews.setAdapter(offerAdapter);
			gastronomyNews.setOnItemClickListener(this);
			CompomentUtil.setListViewHeightBasedOnChildren(gastronomyNews);
			String updatedNewsTitle =
					newsTitle.getText().toString().concat(String.format(COUNT, offerAdapter.getCount()));
			newsTitle.setText(updatedNewsTitle);
		}

		// The badge is only made visible here, so with zero sales and events it keeps its layout
		// visibility.
		if (counterBadgeValue > 0) {
			counterBadge.setVisibility(View.VISIBLE);
			counterBadge.setText(Integer.toString(counterBadgeValue));
		}
	}

	/**
	 * Only a type exactly equal to "News" goes to newsList; any other type is an offer, matching
	 * the choice made in onItemClick.
	 */
	private void populateLists(Offer offer) {
		if (offer.getType().equals("News")) newsList.add(offer);
		else offersList.add(offer);
	}

	private void initializeActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.ic_back);
		actionBar.setTitle(getString(R.string.btn_back));
	}

	private void findComponents() {
		View map = findViewById(R.id.btn_view_map);
		map.setOnClickListener(this);

		// The caller must put a Gastronomy under "extras"; its id and counts are used before any
		// server data exists.
		gastronomy = (Gastronomy)getIntent().getSerializableExtra("extras");
		counterBadgeValue = gastronomy.getSales() + gastronomy.getEvents();

		offersTitle = findViewById(R.id.txt_offers_count);
		newsTitle = findViewById(R.id.txt_news_count);
		heartPin = findViewById(R.id.ic_favorite);
		counterBadge = findViewById(R.id.icon_badge);
		// The heart starts off and changes only when the info reply or a favorite reply arrives.
		heartPin.setImageResource(R.drawable.ic_heart_off);
		heartPin.setOnClickListener(this);

		Button btnSendToFriend = findViewById(R.id.gastronomy_internal_send_to_friend);
		Button btnShare = findViewById(R.id.gastronomy_internal_share);
		btnSendToFriend.setOnClickListener(this);
		btnShare.setOnClickListener(this);

        gastronomyName = findViewById(R.id.txt_internal_gastronomy_name);
		gastronomyLogo = findViewById(R.id.img_header_internal_gastronomy);
		gastronomySegments = findViewById(R.id.gastronomy_segments);
		gastronomyPhone = findViewById(R.id.gastronomy_phone);
		gastronomySite = findViewById(R.id.gastronomy_site);
        gastronomyDescription = findViewById(R.id.gastronomy_description);

        TextView txtSubtitle = findViewById(R.id.subtitle_intrenal);
		txtSubtitle.setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_gastronomy));

		gastronomyNews = findViewById(R.id.list_internal_gastronomy_news);
		gastronomyOffers = findViewById(R.id.list_internal_gastronomy_offer);
	}

    /**
     * Sends store_id as the JSON body; the HTTP method comes from the current pin state, and the
     * reply is handled under FAVORITE_TAG in the array callback.
     */
    private void toggleFavorite() {
        Map<String, String> params = new HashMap<>();
        params.put("store_id", String.valueOf(gastronomy.getId()));

        JSONObject js = new JSONObject(params);
        Log.wtf(TAG, js.toString());

        // DELETE removes the favorite, PUT adds it
        volleyConnection.connWsArray("https://backend.example/api/customer/preferences/brand",
                gastronomy.getIs_pinned() ? Request.Method.DELETE : Request.Method.PUT,
                new JSONObject(params),Constants.TOKEN_USER, FAVORITE_TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

		// The badge is drawn only for a positive count; otherwise the menu keeps the plain icon.
		if (Constants.COUNT_NOTIFICATION > 0) {
			ActionItemBadge.update(this, menu.findItem(R.id.btn_notify),
					getResources().getDrawable(R.drawable.ic_notification), Constants.ROSA,
					Constants.COUNT_NOTIFICATION);
		}

		return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.btn_search:
				startActivity(new Intent(this, SearchActivity.class));
				break;
			case R.id.btn_spotify:
				Intent browserSpotify = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"https://open.spotify.com/user/exampleuser"));
				startActivity(browserSpotify);
				break;
			case R.id.btn_notify:
				// user comes from DataManager in onCreate; without one, notifications are refused
				// with a login alert.
				if (user != null) {
					startActivity(new Intent(this, NotificationActivity.class)
							.putExtra("extras", Constants.SHOPPING));
				}
				else {
					Alert.show(this, false, getString(R.string.login_required), 3000L);
				}
				break;
			case R.id.action_share:
				CompomentUtil.Shared(this, "Quer ver as promoções que estão acontecendo no shopping agora? É " +
						"só baixar o APP Exemplo e aproveitar! \n" +
						"https://play.google.com/store/apps/details?id=com.example.app \n" +
						"https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8", "", "");
				break;
			// The action bar home button set up in initializeActionBar acts as back and closes
			// this screen.
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(JSONObject json, String tag) {
		Log.i(TAG, "Process Finish");

		// Error Message
		if (json.has("error") || json.length() == 0) {
			Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000L).show();
			Log.e(TAG, "Process Error");
			progress.dismiss();
			return;
		}

		// The object callback handles only the info tag; any other tag just closes the dialog.
		if (tag.equals(GASTRONOMY_INFO_TAG)) {
			final Gson gson = new Gson();
			Log.i(TAG, "Gastronomy Info");

			try {
				remoteGastronomyInfo = gson.fromJson(json.toString(), Gastronomy.class);
				initializeGastronomyInfoComponents();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}

		//close dialog
		if (progress.isShowing()) progress.dismiss();
	}

	@Override
	public void processFinish(JSONArray jsonArray, String tag) {
		Log.i(TAG, "Array Process Finish");

		try {
			// An empty array hides both content sections, whichever request it answers.
			if (jsonArray.length() <= 0) {
				findViewById(R.id.layout_content_offer).setVisibility(View.GONE);
				findViewById(R.id.layout_content_news).setVisibility(View.GONE);
			}

			// A first element holding a "code" key is taken as an error reply, and nothing else in
			// the array is read.
			if ((jsonArray.length() != 0) && jsonArray.getJSONObject(0).has("code")) {
				Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000L).show();
				progress.dismiss();
				return;
			}
			if (tag != null && tag.equals(GASTRONOMY_RELATED_TAG)) {
				Log.i(TAG, "After request");

				Gson gson = new Gson();

				// Each element is turned back into a string and parsed on its own into an Offer,
				// then sent to one of the two lists.
				for (int index = 0; index < jsonArray.length(); index++) {
					populateLists(gson.fromJson(jsonArray.get(index).toString(), Offer.class));
				}

				initializeOffersAndNewsListViews();
			} else if (tag != null && tag.equals(FAVORITE_TAG)) {
                Log.i(TAG, "FAVORITE RESULT: " + jsonArray.toString());
                ParseInstallation pi = ParseInstallation.getCurrentInstallation();

                // Only a first element with status "ok" to an add (the item was unpinned) counts as
                // pinned. Any other reply, an "ok" to a remove included, is treated as unpinned, and
                // the Parse "channels" subscription is added or removed to match before it is saved.
                if (jsonArray.getJSONObject(0).has("status") &&
                        jsonArray.getJSONObject(0).get("status").equals("ok") && !gastronomy.getIs_pinned()) {

                    Alert.show(this, false, getString(R.string.favorite_on), 1500L);
                    gastronomy.setIs_pinned(1);
                    pi.add("channels", gastronomy.getChannel());
                } else {
                    Alert.show(this, false, getString(R.string.favorite_off), 1500L);
                    gastronomy.setIs_pinned(0);
                    pi.removeAll("channels", Arrays.asList(gastronomy.getChannel()));
                }

				// Saved after the channel change, so the stored subscription follows the new pin
				// state.
				pi.saveInBackground();
                // The heart is redrawn from the state just set, not from the server reply.
                heartPin.setImageResource(gastronomy.getIs_pinned() ? R.drawable.ic_heart_on : R.drawable.ic_heart_off);
			}

			if (progress.isShowing()) progress.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked item comes from the list's own adapter, so the same handler serves both the
		// news and the offers list.
		Offer offer = (Offer) parent.getItemAtPosition(position);
		// Uses the same "News" test as populateLists to pick the screen, and passes only the item
		// id.
		Class<?> next =
				offer.getType().equals("News") ? InternalActivityNews.class : InternalActivityOffer.class;
		startActivity(new Intent(this, next).putExtra("id", offer.getid()));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.gastronomy_internal_send_to_friend:
				// Does nothing until the GASTRONOMY_INFO_TAG response has loaded remoteGastronomyInfo
				// (it may fail, or come after the related list has closed the dialog).
				if (remoteGastronomyInfo == null) break;
				String shoppingTitle = "Gastronomia " +
						remoteGastronomyInfo.getName() + "/" + Constants.SHOPPING.getName();
				String messageMail = remoteGastronomyInfo.getName() + "\n";
				messageMail += remoteGastronomyInfo.getDescription() + "\n";
				messageMail += "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
						"https://play.google.com/store/apps/details?id=com.example.app \n" +
						"https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";

				CompomentUtil.sendEmail(this, shoppingTitle, messageMail);
				break;
			case R.id.gastronomy_internal_share:
				// Same guard as the email case; sharing waits until the server details are loaded.
				if (remoteGastronomyInfo == null) break;
				String shareTitle = "Gastronomia " +
						remoteGastronomyInfo.getName() + "/" + Constants.SHOPPING.getName();
				String messageShared = remoteGastronomyInfo.getName() + "\n";
				messageShared += remoteGastronomyInfo.getDescription();
				messageShared += "\n";
				messageShared += "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
						"https://play.google.com/store/apps/details?id=com.example.app \n" +
						"https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";

				CompomentUtil.Shared(this, messageShared, "", shareTitle);
				break;
            case R.id.ic_favorite:
                // Favorites need a user token; a guest gets the login alert and no request is
                // sent.
                if (Constants.TOKEN_USER == null) {
                    Alert.show(this, true, getString(R.string.login_required), 3000L);
                    return;
                } else {
                    toggleFavorite();
                }
                break;
			// Opens the map screen with no extras, so it does not depend on which store is shown.
			case R.id.btn_view_map:
				startActivity(new Intent(this, InternalActivityIndoorsMap.class));
		}
	}
}
