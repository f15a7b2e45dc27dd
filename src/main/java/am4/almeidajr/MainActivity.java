package am4.almeidajr;

import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.Constants;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * The launcher. A user stored on this device goes straight to HomeActivity with the user's mall;
 * anyone else gets the choices: sign up, or enter as a guest through the mall list. Sign-out and
 * HTTP 403 come back here with CLEAR_TOP|SINGLE_TOP (onNewIntent when this screen is still below);
 * "token_fail" (terms rejected) says that the session was closed.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_guest).setOnClickListener(this);

		showStart(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showStart(intent);
	}

	private void showStart(Intent intent) {
		User user = new DataManager(this).getUser();
		if (user != null) {
			// Later requests send this user's token, as after the sign-up.
			Constants.TOKEN_USER = user.getAuth_token();
			if (user.getShopping() == null) {
				// Signed up but no mall chosen yet: the sign-up goes on at the mall list.
				startActivity(new Intent(this, ShoppingSelectActivity.class).putExtra("extras", user));
			} else {
				Constants.SHOPPING = user.getShopping();
				startActivity(new Intent(this, HomeActivity.class).putExtra("extras", user.getShopping()));
			}
			Log.i(TAG, "stored user " + user.getId());
			finish();
			return;
		}

		if (intent.getBooleanExtra("token_fail", false)) {
			Alert.show(this, false, getString(R.string.session_closed), 3000);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_register:
				startActivity(new Intent(this, RegisterActivity.class));
				break;

			case R.id.btn_guest:
				// A guest has no token of its own: every request then sends Constants.TOKEN_GUEST.
				// The mall list without a user picks the mall on a tap (Constants.SHOPPING).
				Constants.TOKEN_USER = null;
				startActivity(new Intent(this, ShoppingSelectActivity.class).putExtra("isEditing", true));
				break;
		}
	}
}
