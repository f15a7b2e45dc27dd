/*
 * Shows the signed-in customer's profile as an editable form and sends edits back to the customer
 * web service. onCreate reads the intent extras, shows a progress dialog and starts a GET whose
 * reply reaches processFinish with a null type, which fills the fields and stores the user. The
 * Save menu item checks the fields in order, builds a JSON body and sends a PUT on its own
 * connection, whose delegate passes a good reply back to processFinish tagged "user_info" to merge
 * into the stored user. The gender field is filled only through a list dialog opened on click or
 * focus. The progress and dialog fields are shared between these callbacks.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.Mask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.Tools;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.CheckBox;
import am4.danh32.fontify.EditText;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.parse.ParseInstallation;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.TwitterCore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener, OnTaskCompleted {
	private static final String TAG = ProfileActivity.class.getSimpleName();

	private EditText edtName;
	private EditText edtEmail;
	private EditText edtGender;
	private EditText edtPass;
	private EditText edtRepeatPass;
	private EditText edtBirthday;
	private EditText edtCpf;
	private CheckBox chkAcceptedMsg;
	private CheckBox chkAcceptedAllMsg;
	private CheckBox chkAcceptedAllNotif;
	private ImageView imageProfile;

	private VolleyConnection connection;

	/**
	 * Replaced before each request (the GET in onCreate, the PUT on Save); every reply path
	 * dismisses the current one.
	 */
	private Progress progress;
	/**
	 * Reassigned by every dialog() call; onItemClick and the back-key listener dismiss whichever
	 * dialog is current.
	 */
	private Dialog dialog;

	/**
	 * Only name and email go through the empty check on save; the other fields have their own
	 * checks.
	 */
	private List<EditText> editTextList;

	private DataManager dataManager;
	private User user;

	private Shopping mShopping;
	/**
	 * Stays true unless the intent's origin extra equals MainActivity's simple name. It picks the
	 * action bar back button, the menu title and whether HomeActivity opens after a save.
	 */
	private boolean mIsFromHome = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		// Must run before the action bar check, because it decides mIsFromHome.
		findParameters();
		if (mIsFromHome){
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setIcon(R.drawable.ic_back);
			getActionBar().setTitle(getString(R.string.btn_back));
		}
		dataManager = new DataManager(this);
		user = dataManager.getUser();

		// Stays up until processFinish handles the GET reply.
		progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);

		edtName = findViewById(R.id.edt_name);
		edtEmail = findViewById(R.id.edt_email);
		edtPass = findViewById(R.id.edt_new_pass);
		edtRepeatPass = findViewById(R.id.edt_repeat_pass);
		edtCpf = findViewById(R.id.edt_cpf);
		chkAcceptedMsg = findViewById(R.id.chk_accepted_msg);
		chkAcceptedAllMsg = findViewById(R.id.chk_accepted_all_msg);
		chkAcceptedAllNotif = findViewById(R.id.chk_accepted_all_notif);
		imageProfile = findViewById(R.id.img_profile);

		// The mask formats the CPF as it is typed; on save Tools.validateCPF checks the masked
		// text.
		edtCpf.addTextChangedListener(Mask.insert("###.###.###-##", edtCpf));

		edtBirthday = findViewById(R.id.edt_birthday);
		// This layout matches the "dd/MM/yyyy" used by Tools.isThisDateValid on save and by the
		// display format in processFinish.
		edtBirthday.addTextChangedListener(Mask.insert("##/##/####", edtBirthday));

		edtGender = findViewById(R.id.edt_sex);
		edtGender.setOnClickListener(this);
		edtGender.setOnFocusChangeListener(this);

		findViewById(R.id.btn_edit_alert).setOnClickListener(this);
		findViewById(R.id.btn_edit_interests).setOnClickListener(this);

		edtGender = findViewById(R.id.edt_sex);
		edtGender.setOnFocusChangeListener(this);
		edtGender.setOnClickListener(this);

		chkAcceptedMsg.setText(getString(R.string.chk_email, Constants.SHOPPING.getName()));
		// On API 16 or lower the check box text gets 25 dp more left padding, turned into pixels
		// by the density. For example, density 2.0 adds 50 px.
		if (CompomentUtil.androidVersion() <= 16) {
			final float scale = getResources().getDisplayMetrics().density;
			chkAcceptedMsg.setPadding(chkAcceptedMsg.getPaddingLeft() + (int) (scale * 25.0f), chkAcceptedMsg.getPaddingTop(), chkAcceptedMsg.getPaddingRight(), chkAcceptedMsg.getPaddingBottom());
		}

		editTextList = Arrays.asList(edtName, edtEmail);

		// A user with a social_id has no password to edit. The photo from url_image is loaded
		// twice: rounded into imageProfile, and into the header after a placeholder drawable is
		// set.
		if (user.getSocial_id() != null) {
			findViewById(R.id.profile_password_field_group).setVisibility(View.GONE);

			new LoadProfileImage().execute(user.getUrl_image());

			ImageView profileHead = findViewById(R.id.img_header_profile);
			profileHead.setImageDrawable(getResources().getDrawable(R.drawable.img_profile));
			new DownloadImageTask(profileHead).execute(user.getUrl_image());
		}

		// Keeps the soft keyboard closed when the screen opens with a focusable field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		connection = new VolleyConnection(this);
		connection.delegate = this;
		// The last argument is the type tag; null sends the reply to the form-filling branch of
		// processFinish.
		connection.connWs("https://shoppings.example/api/customer/", Request.Method.GET, null, Constants.TOKEN_USER, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Any failure while hiding the keyboard is only printed, so resuming goes on.
			CompomentUtil.dismissKeyboard(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem item = menu.findItem(R.id.menu_next);
		if (mIsFromHome)
			item.setTitle("Salvar");
		else
			item.setTitle("Próximo");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_next:
				// Each check below sets an error on the failing field and returns before any
				// request is sent. The first failure in this order wins.
				if (CompomentUtil.hasEditTextEmpty(editTextList))
					return false;

				// Two empty password fields pass. In that case no password key is added to the
				// body, so the server keeps the old one.
				if (!edtPass.getText().toString().equals(edtRepeatPass.getText().toString())) {
					edtRepeatPass.setError("Certifique-se de digitar senhas idênticas.");
					return false;
				}

				String EMAIL_PATTERN = "\\b[\\w.%-]+@[-.\\w]+\\.[A-Za-z]{2,}\\b";
				Pattern pattern = Pattern.compile(EMAIL_PATTERN);
				Matcher matcher = pattern.matcher(edtEmail.getText().toString());

				if (!matcher.find()) {
					edtEmail.setError("E-mail inválido.");
					return false;
				}

				if (edtBirthday.getText().toString().isEmpty()) {
					edtBirthday.setError("Informe a data de nascimento");
					return false;
				}

				if (!Tools.isThisDateValid(edtBirthday.getText().toString(), "dd/MM/yyyy")) {
					edtBirthday.setError("Data de nascimento inválida");
					return false;
				}

				if (edtCpf.getText().toString().isEmpty() || !Tools.validateCPF(edtCpf.getText().toString())){
					edtCpf.setError("CPF inválido");
					return false;
				}

				// This new dialog is the one the PUT delegate dismisses.
				progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("name", edtName.getText().toString());
					jsonObject.put("email", edtEmail.getText().toString());

					// The server's codes "m" and "f" (as read back below); "" for not informed.
					if (edtGender.getText().toString().isEmpty())
						jsonObject.put("gender", "");
					else
						jsonObject.put("gender", edtGender.getText().toString().equals("Masculino") ? "m" : edtGender.getText().toString().equals("Feminino") ? "f" : "");

					jsonObject.put("birthday", edtBirthday.getText().toString());
					jsonObject.put("document", edtCpf.getText().toString());


					if (!edtPass.getText().toString().isEmpty())
						jsonObject.put("password", Tools.criptografar(edtPass.getText().toString()));

					// The server gets the three check boxes as the strings "1" and "0", not as
					// JSON booleans.
					jsonObject.put("newsletter", chkAcceptedMsg.isChecked() ? "1" : "0");
					jsonObject.put("ignore_shopping_news", chkAcceptedAllMsg.isChecked() ? "1" : "0");
					jsonObject.put("ignore_shopping_push", chkAcceptedAllNotif.isChecked() ? "1" : "0");

					jsonObject.put("origin","app");

					ParseInstallation installation = ParseInstallation.getCurrentInstallation();

					// Ignoring all notifications stores the fixed "9999" as the installation's
					// shopping_id. Otherwise it stores the user's shopping id, or leaves the value
					// unchanged when the user has no shopping. The save runs in the background.
					if (chkAcceptedAllNotif.isChecked()) {
						installation.put("shopping_id", "9999");
					} else if (user.getShopping() != null) {
						installation.put("shopping_id", String.valueOf(user.getShopping().getId()));
					}
					installation.saveInBackground();

				} catch (JSONException e) {
					// The error is only logged; the PUT is still sent with whatever keys were
					// added before the failure.
					Log.e(TAG, e.getMessage());
				}

				// A separate connection with its own delegate keeps the PUT reply apart from the
				// GET reply, which goes to the activity.
				VolleyConnection v = new VolleyConnection(this);
				final ProfileActivity self = this;
				// This delegate answers the PUT instead of the activity. Code 400 shows the alert
				// of its message, any other error the generic one. On success the reply goes on to
				// the activity's "user_info" branch, then HomeActivity opens when this screen was
				// opened from MainActivity.
				v.delegate = new OnTaskCompleted() {
					@Override
					public void processFinish(JSONObject jsonObject, String type) {
						progress.dismiss();
						if (jsonObject.has("error") || jsonObject.has("code")) {
							progress.dismiss();
							// optInt gives 0 when "code" is missing, so an "error" key with no
							// code gets the generic alert.
							if (jsonObject.optInt("code")==400 ){
								if(jsonObject.optString("error", "error").contains("Email")){
									progress.dismiss();
									Alert.show(self, false, getString(R.string.error_email), 3000);
								}else if(jsonObject.optString("error", "error").contains("Cpf")){
									progress.dismiss();
									Alert.show(self, false, getString(R.string.error_cpf), 3000);
								}else{
									progress.dismiss();
									Alert.show(self, false, getString(R.string.erro_ws_not_found), 3000);
								}
							} else {
								Alert.show(self, false, getString(R.string.erro_ws_not_found), 3000);
							}



						} else {
							self.processFinish(jsonObject, type);
							logout();
							if (!mIsFromHome)
								startActivity(new Intent(self, HomeActivity.class).putExtra("extras", mShopping));
						}
					}

					@Override
					public void processFinish(JSONArray jsonArray, String type) {
					}
				};
				// The "user_info" tag is what processFinish uses to tell a save reply from the
				// initial load.
				v.connWs("https://shoppings.example/api/customer/", Request.Method.PUT, jsonObject, Constants.TOKEN_USER, "user_info");
				break;

			case android.R.id.home:
				// Returns RESULT_OK to the caller whether or not anything was saved.
				setResult(RESULT_OK);
				finish();
				break;
		}
		// Both cases fall through to here, so the return value for Save is the superclass's.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.edt_sex:
				dialog();
				break;

			case R.id.btn_edit_interests:
				startActivity(new Intent(this, EditInterestActivity.class));
				break;

		}
	}

	private void dialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside does not close the list; only the back key or a choice does.
		dialog.setCancelable(false);
		View v = getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
		ListView listItem = v.findViewById(R.id.list_item);
		// These labels are the exact strings the save code maps to "m" and "f"; the first one maps
		// to "".
		listItem.setAdapter(new TextAdapter(this, Arrays.asList("Não desejo informar", "Masculino", "Feminino")));
		listItem.setOnItemClickListener(this);

		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
								 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				// Returning true for every key code consumes all key events while the dialog is
				// open.
				return true;
			}
		});
		dialog.setContentView(v);
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View component, int itemPosition, long itemId) {
		// The shown label itself ("Masculino", etc.) goes into the field; on save it is sent as
		// the server's code.
		String dialogSelect = (String) adapterView.getItemAtPosition(itemPosition);
		edtGender.setText(dialogSelect);
		dialog.dismiss();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// Opening on focus gain also shows the list when focus moves into the field without a tap.
		if (hasFocus) {
			dialog();
		}
	}

	@Override
	public void processFinish(JSONObject jsonObject, String type) {
		// Either key marks an error. A 400 whose message contains "Email" or "Cpf" gets its own
		// alert. Other 400s get the generic alert. Errors with any other code only dismiss the
		// progress, with no alert.
		if (jsonObject.has("error") || jsonObject.has("code")) {
			progress.dismiss();
			if (jsonObject.optInt("code") == 400) {
				if (jsonObject.optString("error", "error").contains("Email")) {
					progress.dismiss();
					Alert.show(this, false, getString(R.string.error_email), 3000);
				} else if (jsonObject.optString("error", "error").contains("Cpf")) {
					progress.dismiss();
					Alert.show(this, false, getString(R.string.error_cpf), 3000);
				} else {
					progress.dismiss();
					Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
				}
			}
		} else {
			if (type != null && type.equals("user_info")) {
				// Only name, email, CPF and the two ignore flags from the reply are copied onto the
				// stored user. The other stored fields stay as they were.
				User savedUser = new Gson().fromJson(jsonObject.toString(), User.class);
				// Reads the stored user again rather than the one on screen, so the fields not
				// copied keep their stored values.
				user = dataManager.getUser();
				user.setName(savedUser.getName());
				user.setEmail(savedUser.getEmail());
				user.setDocument(savedUser.getDocument());
				user.setIgnore_shopping_news(savedUser.isIgnore_shopping_news());
				user.setIgnore_shopping_push(savedUser.isIgnore_shopping_push());

				dataManager.insertUser(user);
				GlobalVar.setUser(user);
				progress.dismiss();
				Alert.show(this, false, getString(R.string.login_update), 3000);

			} else {
				user = new Gson().fromJson(jsonObject.toString(), User.class);
				edtName.setText(user.getName());
				String email = "";
				if (user.getEmail() != null && !user.getEmail().isEmpty()) {
					email = user.getEmail();
				}
				edtEmail.setText(email);

				if (user.getBirthday() != null && !user.getBirthday().isEmpty()) {
					// The server date is parsed strictly in GMT. For example,
					// "1990-05-20T00:00:00+0000" becomes "20/05/1990". Text that does not fit the
					// pattern throws ParseException, and the field stays empty.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					sdf.setLenient(false);
					String dateInString = user.getBirthday();
					Date date;
					try {
						date = sdf.parse(dateInString);
						SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
						// Both formats use GMT so the day cannot shift. Formatting in local time
						// at -0300 would show 19/05/1990 for the example above.
						sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
						edtBirthday.setText(sdf2.format(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				edtCpf.setText(user.getDocument());

				// A null gender leaves the field blank. Any code other than m or f shows the "not
				// informed" label.
				if (user.getGender() != null) {
					if (user.getGender().equalsIgnoreCase("m"))
						edtGender.setText("Masculino");
					else if (user.getGender().equalsIgnoreCase("f"))
						edtGender.setText("Feminino");
					else
						edtGender.setText("Não desejo informar");
				}

				chkAcceptedMsg.setChecked(user.isNewsletter());
				chkAcceptedAllMsg.setChecked(user.isIgnore_shopping_news());
				chkAcceptedAllNotif.setChecked(user.isIgnore_shopping_push());

				// Same shopping_id rule as on save, applied to the values just loaded from the
				// server.
				ParseInstallation installation = ParseInstallation.getCurrentInstallation();

				if (chkAcceptedAllNotif.isChecked()) {
					installation.put("shopping_id", "9999");
				} else if (user.getShopping() != null) {
					installation.put("shopping_id", String.valueOf(user.getShopping().getId()));
				}
				installation.saveInBackground();

				dataManager.insertUser(user);
				progress.dismiss();
			}
		}
	}

	@Override
	public void processFinish(JSONArray jsonArray, String type) {
	}

	private void findParameters() {
		try {
			String origin = getIntent().getStringExtra("origin");
			// A missing extra gives null and equals throws. The catch logs it, and mIsFromHome
			// stays true.
			if (origin.equals(MainActivity.class.getSimpleName())) {
				mIsFromHome = false;
				mShopping = (Shopping) getIntent().getSerializableExtra("extras");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Parameters not found");
		}
	}

	public void signOutFromFacebook() {
		if (CompomentUtil.isLoggedInFacebook()) {
			LoginManager.getInstance().logOut();
		}
	}

	public void signOutFromTwitter() {
		// Only the Twitter sign-out sends the user back to MainActivity and closes this screen.
		if (CompomentUtil.isLoggedInTwitter()) {
			TwitterCore.getInstance().logOut();
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	private void logout() {
	}

	private void signOutFromGplus() {
	}

	/**
	 * Starts with the bundled profile drawable, so a failed download still leaves a bitmap to
	 * round and show.
	 */
	private class LoadProfileImage extends AsyncTask<String, Void, Void> {
		Bitmap imageBitmap;

		public LoadProfileImage() {
			imageBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.img_profile);

		}

		protected Void doInBackground(String... urls) {

			String url_str = urls[0];

			try {
				// Picasso's get() blocks, which is why it runs in doInBackground. An IOException
				// keeps the placeholder bitmap.
				imageBitmap = Picasso.with(ProfileActivity.this).load(url_str).get();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			return null;
		}

		/**
		 * Runs on the UI thread, where imageProfile may be changed.
		 */
		protected void onPostExecute(Void v) {
			if (imageBitmap != null) {
				imageProfile.setImageBitmap(CompomentUtil.getRoundedShape(imageBitmap));
			}
		}
	}

}
