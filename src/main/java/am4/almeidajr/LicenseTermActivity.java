/*
 * Shows the license term for the stored user. Accepting sends a saveContract request and closes
 * the screen on a reply without "error" or "code". Rejecting, pressing back, or accepting with no
 * stored user signs out and returns to MainActivity with "token_fail" set. Constants.REJECT_TERM
 * records the outcome: false on accept, true on any sign-out.
 */
package am4.almeidajr;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.VolleyConnection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.TwitterCore;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseTermActivity extends Activity implements OnTaskCompleted, View.OnClickListener, 
													GoogleApiClient.ConnectionCallbacks, 
													GoogleApiClient.OnConnectionFailedListener {

	
	private GoogleApiClient mGoogleApiClient;
	private User mUser;
	private VolleyConnection mConnection;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_license_term);		
		DataManager dataManager = new DataManager(this);
		mUser = dataManager.getUser();
		
		mConnection = new VolleyConnection(this);
		mConnection.delegate = this;
		
		findViewById(R.id.btn_accept).setOnClickListener(this);
		findViewById(R.id.btn_reject).setOnClickListener(this);
	}
	

	@Override
	public void processFinish(JSONObject result, String callID) {
		// An error reply (e.g. an expired token) saved nothing: the term stays on screen.
		if(result != null && !result.has("error") && !result.has("code")){
			finish();
		} else {
			Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
		}
		
	}
	
	/**
	 * Replies in array form are ignored here.
	 */
	@Override
	public void processFinish(JSONArray result, String callID) {
			
	}
	
	@Override
	public void onBackPressed() {
		// Back counts as rejecting the term.
		doSignOut();		
	}
	
	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.btn_accept && mUser == null) {
			// No stored user to accept the term for: back to the sign-in, as on reject.
			doSignOut();
		}
		else if (view.getId() == R.id.btn_accept) {
			Constants.REJECT_TERM = false;
			// The accept request uses the user token when set, otherwise the guest token. A
			// reply without "error" or "code" closes this screen in processFinish.
			mConnection.connWs(String.format("https://api.mall.example/api/customer/saveContract/%s/%s", mUser.getId(), Constants.LICENSE_TERM_ID), Request.Method.GET, null, (Constants.TOKEN_USER != null)?Constants.TOKEN_USER:Constants.TOKEN_GUEST, null);				
		}
		else if (view.getId() == R.id.btn_reject) {
			doSignOut();
		}
		
	}
	
	public void doSignOut() {
		Constants.REJECT_TERM = true;
		// Provider sign-outs and CompomentUtil.signOutUser run only when a user is stored; the
		// move to MainActivity happens either way.
		if(mUser != null){
			signOutFromGplus();
			signOutFromFacebook();
			signOutFromTwitter();

			CompomentUtil.signOutUser(this, mUser);
		}
		
		//Show the Main Activity after the Sign Out
		Intent i  = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("token_fail", true);
		startActivity(i);
		finish();
		
	}

	private void signOutFromGplus() { 
	}
	/**
	 * Sign Out with FaceBook
	 */
	public void signOutFromFacebook(){
		if(CompomentUtil.isLoggedInFacebook()){
			LoginManager.getInstance().logOut();
		}
	}

	/**
	 * Sign Out with Twitter
	 */
	public void signOutFromTwitter(){
		if(CompomentUtil.isLoggedInTwitter()){
			TwitterCore.getInstance().logOut();
			// When Twitter was logged in, MainActivity is started and this activity finishes here;
			// doSignOut then starts MainActivity again with "token_fail".
			final Intent i  = new Intent(LicenseTermActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
		}	
	}
	
	@Override
	public void onConnected(Bundle bundle) { 	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) { }
	
	@Override
	public void onConnectionSuspended(int cause) { }
	
}
