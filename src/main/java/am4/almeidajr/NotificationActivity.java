/*
 * Shows the signed-in user's notifications in a swipeable list that is fetched from a web service
 * each time the screen resumes. onCreate sets up the header banner, the swipe-to-delete menu, the
 * click handlers, a progress dialog and the Volley connection, whose responses arrive through the
 * two processFinish callbacks. Without a user token it alerts and stops early, which leaves the
 * connection null. The array callback maps each JSON object to a Notification with Gson, and
 * populateList counts the unread ones and fills the adapter. Opening or swiping an item sends a
 * PUT, and onDestroy saves the final unread count.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.NotifyAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.model.Notification;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.android.volley.Request;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends Activity implements OnTaskCompleted {

	private SwipeMenuListView listView;
	private SwipeMenuCreator creator;
	private NotifyAdapter adapter;
	private DataManager dataManager;
	private VolleyConnection connection;
	private User user;
	/**
	 * Replaced by each array response; swipe and click positions index straight into it, and the
	 * same list object is handed to the adapter.
	 */
	private List<Notification> notificationList;
	private Progress progress;

	private static final String TAG = NotificationActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.ic_back);
		getActionBar().setTitle(getString(R.string.btn_back));

		dataManager = new DataManager(NotificationActivity.this);
		user = dataManager.getUser();

		ImageView banner = findViewById(R.id.img_header_notification);
		banner.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder));
		new DownloadImageTask(banner).execute(Constants.SHOPPING.getShopping_picture());

		// Returning here skips creating the list, listeners, progress dialog and connection, so
		// onResume must treat a null connection as not logged in.
		if (Constants.TOKEN_USER == null) {
			Alert.show(NotificationActivity.this, false,
					getString(R.string.login_required),
					3000L);
			return;
		}

		listView = findViewById(R.id.list_notification);
		listView.setCloseInterpolator(new BounceInterpolator());

		creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create delete item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
				// Converted through dp2px, so on a screen with density 2.0 the button is 180 px
				// wide.
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			@Override
			public void onMenuOpen(int position) { }

			@Override
			public void onMenuClose(int position) { }
		});

		// listener for the swipe menu item click event
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the single item that creator adds, the delete button.
				switch (index) {
					case 0:
						JSONObject input = new JSONObject();
						try {
							// The position is the swiped row, so the id sent is that
							// notification's.
							input.put("notification_id", notificationList.get(position).getId());
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}

						// lançando a chamada ao WS
						connection.connWs("https://api.shoppings.example/api/customer/notification/discard",
								Request.Method.PUT, input, Constants.TOKEN_USER, null);

						// delete
						notificationList.remove(position);
						adapter.notifyDataSetChanged();
						break;
				}
				return false;
			}
		});

		listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) { }

			@Override
			public void onSwipeEnd(int position) { }
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openNotification(notificationList.get(position));
			}
		});

		// Dismissed by populateList or by the error branches of the callbacks, because the request
		// is only sent from onResume.
		progress = Progress.show(NotificationActivity.this,
				getString(R.string.load_dialog),
				false, false, null);

		connection = new VolleyConnection(NotificationActivity.this);
		// The delegate makes the connection hand its results to the processFinish methods of this
		// activity.
		connection.delegate = NotificationActivity.this;

	}

	@Override
	protected void onResume() {
		super.onResume();

		((MyApplication)MyApplication.getAppContext()).resetBadgeCount();

		// no connection when onCreate stopped early (user not logged in)
		if (connection == null)
			return;

		// lançando a chamada ao WS
		connection.connWsArray("https://api.shoppings.example/api/customer/notifications",
				Request.Method.GET, null, Constants.TOKEN_USER, null);
	}

	/**
	 * Scales by the current display density and truncates the fraction; 90 dp at density 1.5 gives
	 * 135 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		// Hidden because this screen is already the notification list.
		menu.findItem(R.id.btn_notify).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btn_spotify:
				Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri
						.parse("https://open.spotify.com/user/SPOTIFY_USER_ID?si=SPOTIFY_SHARE_ID"));
				startActivity(i);

				break;
			case R.id.action_share:

				CompomentUtil.Shared(NotificationActivity.this,
						"Quer ver as promo\u00e7\u00f5es que est\u00e3o acontecendo no shopping agora? \u00c9 s\u00f3 baixar o APP Nosso Shopping e aproveitar! \nhttps://play.google.com/store/apps/details?id=APP_PACKAGE_ID \nhttps://itunes.apple.com/br/app/nosso-shopping/idAPP_STORE_ID?mt=8",
						"",
						"");

				break;
			case R.id.btn_search:
				// The current shopping goes along as the "extras" extra, and this screen closes.
				startActivity(new Intent(NotificationActivity.this, SearchActivity.class).putExtra("extras", Constants.SHOPPING));
				finish();
				//saindo da tela
				break;
			case android.R.id.home:
				//saindo da tela
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void processFinish(JSONObject json, String callback) {
		// Only responses carrying an "error" or "code" key are handled; any other object, such as
		// a successful read or discard reply, is ignored.
		if (json.has("error") || json.has("code")) {
			progress.dismiss();
			// A 403 signs the user out and returns to MainActivity; CLEAR_TOP with SINGLE_TOP
			// clears the activities above an existing MainActivity and reuses that instance.
			if (json.optInt("code") == HttpURLConnection.HTTP_FORBIDDEN)
			{
				CompomentUtil.signOutUser(NotificationActivity.this, user);
				Intent intent = new Intent(NotificationActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				//saindo da tela
				finish();
			}

			else {
				Alert.show(NotificationActivity.this, false,
						getString(R.string.erro_ws_not_found),
						1500L);
			}
		}
	}

	@Override
	public void processFinish(JSONArray jsonArray, String callback) {
		// Reset before parsing, so on any error the old rows are no longer referenced by this
		// field.
		notificationList = new ArrayList<>();
		try {
			// Only the first element is checked for an error marker; an empty array makes
			// getJSONObject(0) throw, which lands in the catch and shows the not-found text.
			if (jsonArray.getJSONObject(0).has("error") || jsonArray.getJSONObject(0).has("code")) {
				progress.dismiss();

				if (jsonArray.getJSONObject(0).optInt("code") == HttpURLConnection.HTTP_FORBIDDEN)
				{
					CompomentUtil.signOutUser(NotificationActivity.this, user);
					Intent intent = new Intent(NotificationActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					//saindo da tela
					finish();
				} else
					Alert.show(NotificationActivity.this, false, getString(R.string.erro_ws_not_found), 1500L);

			} else {
				for (int i = 0; i < jsonArray.length(); i++) {
					final Gson gson = new Gson();
					// Each element is turned back into a string and mapped onto Notification by
					// Gson.
					Notification item = gson.fromJson(jsonArray.getJSONObject(i).toString(), Notification.class);
					notificationList.add(item);
				}

				populateList(notificationList);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			progress.dismiss();
            TextView tv = findViewById(R.id.count_notification);
            tv.setText(getString(R.string.erro_notification_not_found));
		}
	}

	private void populateList(List<Notification> notificationList) {
		// For example, five notifications with two unread show "Você tem 2 novas notificações";
		// with none unread the counter view is hidden.
		int countUnread = 0;

		for (Notification not : notificationList) {
			if (!not.isAlready_read())
				countUnread++;
		}

		if (countUnread > 0) {
			TextView tv = findViewById(R.id.count_notification);
			tv.setText(String.format("Voc\u00ea tem %s novas notifica\u00e7\u00f5es", countUnread));
		} else
			((TextView) findViewById(R.id.count_notification)).setVisibility(View.GONE);

		// Only the in-memory user is updated here; onDestroy writes it to storage.
		user.setNotificationCount(countUnread);

		adapter = new NotifyAdapter(NotificationActivity.this, notificationList);

		listView.setAdapter(adapter);
		listView.setMenuCreator(creator);

		// Sizes the list to the total height of its rows after the adapter is set.
		CompomentUtil.setListViewHeightBasedOnChildren(listView);
		progress.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This recount picks up items opened this session, which openNotification flagged read
		// locally, and leaves out swiped-away items, which are no longer in the list.
		if (Constants.TOKEN_USER != null) {
			if (notificationList != null) {
				int countUnread = 0;

				for (Notification not : notificationList)
					if (!not.isAlready_read())
						countUnread++;

				user.setNotificationCount(countUnread);
				dataManager.insertUser(user);
				Constants.COUNT_NOTIFICATION = countUnread;
			}
		}
	}

	private void openNotification(Notification item) {
		// Marked read locally before the server call, so the count saved in onDestroy already
		// reflects it.
		item.setAlready_read(1);

		// Type "Sale" opens the offer screen and any other type opens the news screen, both with
		// the entity and shopping ids.
		if (item.getType().equals("Sale"))
			startActivity(new Intent(NotificationActivity.this,
					InternalActivityOffer.class)
					.putExtra("id", item.getEntity_id())
					.putExtra("id_shopping", item.getShopping_id()));
		else
			startActivity(new Intent(NotificationActivity.this,
					InternalActivityNews.class)
					.putExtra("id", item.getEntity_id())
					.putExtra("id_shopping", item.getShopping_id()));

		// The reply, tagged "read_notification", reaches processFinish(JSONObject), which only
		// acts on error keys.
		JSONObject input = new JSONObject();
		try {
			input.put("notification_id", item.getId());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		// lançando a chamada ao WS
		connection.connWs("https://api.shoppings.example/api/customer/notification/read",
				Request.Method.PUT, input, Constants.TOKEN_USER, "read_notification");
	}
}
