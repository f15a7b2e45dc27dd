package am4.almeidajr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Welcome screen, opened by the home screen together with the terms of use for a user who has
 * not accepted them yet; it is shown once the terms are accepted, and the user closes it.
 */
public class WelcomeActivity extends Activity implements View.OnClickListener {

	private static final String TAG = WelcomeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		findViewById(R.id.btn_close_welcome).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_close_welcome) {
			finish();
		}
	}
}
