/*
 * Lets the user choose interests. It fetches the saved interest ids, then the full grouped list,
 * and builds one checkbox per interest, checking the saved ones. "Finalizar" sends the checked ids
 * to the server and resubscribes the Parse installation to the matching channels. Checked state
 * lives in the static lists Constants.INTERESTS (checkboxes) and Constants.INTERESTS_CHANNEL
 * (channel names); they are cleared on create and updated by each click. Both fetches reply
 * through processFinish(JSONObject), while processFinish(JSONArray) handles the save reply and
 * returns to HomeActivity after 3000 ms.
 */
package am4.almeidajr;

import am4.almeidajr.model.Interest;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.CheckBox;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestsActivity extends Activity implements OnTaskCompleted{
	private static final String TAG = InterestsActivity.class.getSimpleName();

	private LinearLayout layoutContent;
	private User user;
	private VolleyConnection connection;
	private Progress progress;
	private List<Integer> myInterests;	
	/**
	 * Set true when a save is sent with at least one id. An error reply then shows an alert; with
	 * no ids, an error is still treated as success.
	 */
	private Boolean temInteresse;

	/**
	 * False while the save request is in flight, which disables the menu item. Each reply sets it
	 * back to true.
	 */
	private Boolean menuAtivo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interests);
		// These lists are static and can still hold selections from an earlier visit, so they are
		// emptied first.
		Constants.INTERESTS_CHANNEL.clear();
		Constants.INTERESTS.clear();
		menuAtivo=true;
		temInteresse=false;
		// When a User extra is passed, the action bar shows a back icon and title, and the page
		// counter becomes visible.
		if(getIntent().hasExtra("extras")){
			user = (User) getIntent().getSerializableExtra("extras");
		}
		if(user!=null){
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setIcon(R.drawable.ic_back);
			getActionBar().setTitle(getString(R.string.btn_back));
			findViewById(R.id.count_page).setVisibility(View.VISIBLE);
		}
		layoutContent = findViewById(R.id.layout_content);		
		// The dialog stays up until processFinish dismisses it, either after the full list is
		// built or on an error reply.
		progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);


		connection = new VolleyConnection(this);
		connection.delegate = this;
		// First request, tagged "my_interests". Its reply triggers the second request, for all
		// interests.
		connection.connWs("https://api.mall.example/api/customer/preferences/interests", Request.Method.GET, null, Constants.TOKEN_USER,"my_interests");
	}






	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem item = menu.findItem(R.id.menu_next);
		item.setTitle("Finalizar");
		// The enabled state follows menuAtivo; invalidateOptionsMenu calls make this method run
		// again.
		if(menuAtivo)
			item.setEnabled(true);
		else
			item.setEnabled(false);
		return true;	 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_next:
			JSONObject jInterest = new JSONObject();
			
			try {
				List<String> s = new ArrayList<String>();
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();				
				// Channels are removed and saved, then the current list is added and saved again:
				// two asynchronous saves in a row.
				installation.remove("channels");
				Log.i(TAG, "remove all channels");
				installation.saveInBackground();
				
				//Makes the conversion of the Number Array to JSON Array to Send to server
				JSONArray jInterestArr = new JSONArray();
				// Each checkbox id is an interest id, set in processFinish. Example: with the
				// boxes for ids 4 and 9 checked, the array becomes [4,9].
				for (int i = 0; i < Constants.INTERESTS.size(); i++) {
					jInterestArr.put(i, Constants.INTERESTS.get(i).getId());
				}
				if(jInterestArr.length()>0)					
					temInteresse=true;
				
				if(!Constants.INTERESTS_CHANNEL.isEmpty()){
					s.addAll(Constants.INTERESTS_CHANNEL);
				}

				installation.addAll("channels",s);
				Log.i(TAG, "add all channels "+s.size());
				installation.saveInBackground();

				jInterest.put("interests", jInterestArr);

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
			menuAtivo=false;
			invalidateOptionsMenu();//atualiza menu
			// The menu item stays disabled until a reply to this PUT arrives.
			connection.connWsArray("https://api.mall.example/api/customer/preferences/interests", Request.Method.PUT, jInterest, Constants.TOKEN_USER, "preferences");

			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	public void processFinish(JSONObject result, String callID) {
		menuAtivo=true;
		invalidateOptionsMenu();//atualiza menu
		// Any reply with "error" or "code" stops the chain, and the screen keeps whatever was
		// built so far.
		if (result.has("error") || result.has("code")){
			progress.dismiss();
			Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
			return;
		}
		try {	
			if(callID!=null && callID.equals("my_interests")){
				// Saved ids are kept so that the next reply can pre-check their boxes.
				myInterests = new ArrayList<>();
				JSONArray list = result.getJSONArray("interests");
				for(int i = 0; i<list.length(); i++){
					myInterests.add(list.getInt(i));
				}
				// The null call id routes this reply to the else branch below.
				connection.connWs("https://api.mall.example/api/interests", Request.Method.GET, null, Constants.TOKEN_USER, null);
			}else{
				// Each top-level key is one group. Its title comes from the first entry, so an
				// empty group array throws a JSONException, which is caught below and skips the
				// remaining groups.
				Iterator<String> it = result.keys();
				while (it.hasNext()) {
					final String key = it.next();

					//Create Group
					View vGroup = LayoutInflater.from(this).inflate(R.layout.item_title_expandable_list_view, null, false);
					JSONArray arr = result.getJSONArray(key);			
					String name = arr.getJSONObject(0).getString("interest_group_name");
					TextView title = vGroup.findViewById(R.id.txt_title_expandable_list);
					title.setText(name);
					layoutContent.addView(vGroup);

					//List Interests
					for (int i = 0; i < arr.length(); i++) {
						Interest intrest = new Gson().fromJson(arr.get(i).toString(), Interest.class);

						//Create CheckBox
						final CheckBox checkBox = new CheckBox(this);
						checkBox.setText(intrest.getName());


						// On API level 16 or lower, 25 dp is added to the left padding. Example:
						// at density 2.0, 50 px is added.
						if(CompomentUtil.androidVersion()<=16){
							float density = getResources().getDisplayMetrics().density;
							int left = checkBox.getPaddingLeft();
							int top = checkBox.getPaddingTop();
							int right = checkBox.getPaddingRight();
							int bottom = checkBox.getPaddingBottom();
							checkBox.setPadding(left+(int)(25.0F * density), top, right, bottom);
						}

						// The view id is the interest id; it is what the save later sends and what
						// the saved ids are compared with.
						checkBox.setId(intrest.getInterest_id());
						// Boxes that were already saved are added to both lists here, before any
						// click.
						if(myInterests.contains(checkBox.getId())){
							checkBox.setChecked(true);
							Constants.INTERESTS.add(checkBox);
							Constants.INTERESTS_CHANNEL.add(intrest.getChannel());
						}
						//Insert the CheckBox
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Keeps the static lists in step with each click. The contains
								// checks stop duplicates on add and skip removal of absent
								// entries.
								if(checkBox.isChecked()){
									if(!Constants.INTERESTS.contains(checkBox)){ Constants.INTERESTS.add(checkBox); }
									if(!Constants.INTERESTS_CHANNEL.contains(intrest.getChannel())){ Constants.INTERESTS_CHANNEL.add(intrest.getChannel()); }
								}else{
									if(Constants.INTERESTS.contains(checkBox)){ Constants.INTERESTS.remove(checkBox); }
									if(Constants.INTERESTS_CHANNEL.contains(intrest.getChannel())){ Constants.INTERESTS_CHANNEL.remove(intrest.getChannel()); }
								}
							}
						});

						layoutContent.addView(checkBox);
					}			
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		progress.dismiss();
	}

	@Override
	public void processFinish(JSONArray result, String callID) {
		menuAtivo=true;
		invalidateOptionsMenu();//atualiza menu
		Boolean errorInterest=false;
		try {
			// Only the first element is checked for an error. An error with temInteresse shows an
			// alert and stops; an error without it still returns home.
			if(result.getJSONObject(0).has("error") || result.getJSONObject(0).has("code")){
				errorInterest=true;
				if(temInteresse){
					progress.dismiss();
					Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
					return;
				}

			}

			if (!errorInterest && (result.getJSONObject(0).getString("status").equals("ok"))){	

				// CHANGE_SHOPPING chooses the message and is reset after use.
				if(Constants.CHANGE_SHOPPING){
					showHomeIntent(R.string.shopping_update);
					Constants.CHANGE_SHOPPING = false;
					System.gc();	

				}else{
					showHomeIntent(R.string.login_success);	

				}				
			}else if(errorInterest && !temInteresse) {
				showHomeIntent(R.string.login_success);	
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Shows the message, then after 3000 ms clears INTERESTS and finishes. CLEAR_TOP with
	 * SINGLE_TOP reuses an existing HomeActivity in the task and removes the activities above it.
	 */
	public void showHomeIntent(int msg){
		Alert.show(this, false, getString(msg), 3000);	
		final Intent i = new Intent(InterestsActivity.this, HomeActivity.class).putExtra("extras", Constants.SHOPPING);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Constants.INTERESTS.clear();

				startActivity(i);
				finish();
			}
		}, 3000);
	}
}
