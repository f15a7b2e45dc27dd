/*
 * Android screen for filling in and sending a contact form about the Shopping passed in the
 * launching intent. On creation it fills fields from the stored user, applies input masks and
 * requests the contact subjects; the reply reaches processFinish tagged "subjects" and fills
 * subjectList. The sex and subject fields open a dropdown dialog whose item clicks return through
 * onItemClick to set the field text and the chosen subject. The send menu item posts a JSON body
 * built from the fields, and the reply comes back through processFinish. A progress dialog is
 * shown before each request and dismissed when a JSONObject reply arrives.
 */
package am4.almeidajr.internals;

import am4.almeidajr.R;
import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.ContactSubject;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Mask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.EditText;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalActivityContactForm extends Activity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, OnTaskCompleted {

	private static final String TAG = InternalActivityContactForm.class.getSimpleName();
	private EditText editName, editEmail, editCpf, editBirthday, editAddress, editSex, editMessage, editSubject, editPhone;
	/**
	 * Every field, including sex and subject, is checked for emptiness before sending and cleared
	 * after a successful send.
	 */
	private List<EditText> components;
	/**
	 * Holds the ContactSubject objects parsed from the service; it starts empty, so the subject
	 * dialog opened before the reply arrives shows no items.
	 */
	private List<Object> subjectList;
	/**
	 * The dropdown currently shown; onItemClick and the back key dismiss whatever this field
	 * points to, so each new dialog replaces the reference.
	 */
	private Dialog dialog;
	private Shopping shopping;
	/**
	 * Starts as an empty ContactSubject, so createRequestObject can read an id even before a
	 * subject is picked.
	 */
	private ContactSubject selectedSubject;
	private String resultMessage;
	private VolleyConnection connection;
	private String token;
	private Progress progress;
	/**
	 * Set only in processFinish when a send reply arrives, so tryToSendContact returns the value
	 * it holds at the moment the POST is issued.
	 */
	private boolean couldSend;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_internal_contact_form);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.ic_back);
		getActionBar().setTitle(R.string.btn_back);
		// The shopping's id is sent as shopping_id, so the intent must carry this extra under
		// "extras".
		this.shopping = (Shopping) getIntent().getSerializableExtra("extras");
		this.subjectList = new ArrayList<Object>();
		this.selectedSubject = new ContactSubject();

		this.findComponents();

		this.editSex.setOnClickListener(this);
		this.editSex.setOnFocusChangeListener(this);
		this.editSubject.setOnClickListener(this);
		this.editSubject.setOnFocusChangeListener(this);
		this.applyMasks();

		// Uses the user token when one is set, otherwise the guest token.
		this.token = ((Constants.TOKEN_USER == null) ? Constants.TOKEN_GUEST : Constants.TOKEN_USER);

		this.connection = new VolleyConnection(this);
		// Makes the connection call back into this activity's processFinish methods.
		this.connection.delegate = this;
		this.couldSend = false;
		this.progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);
		this.connection.connWs("https://shoppings.example/api/contact/subjects", Request.Method.GET, null, this.token, "subjects");
	}

	private void findComponents() {
		this.editName = findViewById(R.id.contact_form_edt_name);
		this.editEmail = findViewById(R.id.contact_form_edt_email);
		this.editCpf = findViewById(R.id.contact_form_edt_cpf);
		this.editBirthday = findViewById(R.id.contact_form_edt_birthday);
		this.editPhone = findViewById(R.id.contact_form_edt_phone);
		this.editAddress = findViewById(R.id.contact_form_edt_address);
		this.editSex = findViewById(R.id.contact_form_edt_sex);
		this.editSubject = findViewById(R.id.contact_form_edt_subject);
		this.editMessage = findViewById(R.id.contact_form_edt_message);

		// Only name, email, document, birthday and gender are prefilled; phone, address, subject
		// and message always start empty.
		DataManager bd = new DataManager(this);
		User user = bd.getUser();

		if(user != null) {
			this.editName.setText(user.getName());
			this.editEmail.setText(user.getEmail());
			this.editCpf.setText(user.getDocument());
			this.editBirthday.setText(user.getBirthday());
			this.editSex.setText(user.getGender());
		}

		// A fixed-size list in form order, used for the empty check and for clearing.
		this.components = Arrays.asList(new EditText[] { this.editName, this.editEmail, this.editCpf, this.editBirthday, this.editPhone,
				this.editAddress, this.editSex, this.editSubject, this.editMessage });
	}

	private void applyMasks() {
		// The CPF and phone masks are removed again with Mask.unmask before sending, while the
		// birthday is sent in its masked form.
		CompomentUtil.applyMask(this.editCpf, "###.###.###-##");
		CompomentUtil.applyMask(this.editBirthday, "##/##/####");
		CompomentUtil.applyMask(this.editPhone, "(##)#####-####");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_next:
				// The result of the send attempt is returned directly, so the superclass is not
				// called for this item.
				return this.tryToSendContact();

			// After finish the switch falls through to the superclass call.
			case android.R.id.home:
				finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);

		menu.findItem(R.id.menu_next).setTitle("Enviar");
		return true;
	}

	private boolean tryToSendContact() {
		// Stops before any request or progress dialog when CompomentUtil reports an empty field.
		if(CompomentUtil.hasEditTextEmpty(this.components)) {
			return false;
		}

		JSONObject requestValue = this.createRequestObject();

		this.progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);
		this.connection.connWs("https://shoppings.example/api/contact/", Request.Method.POST, requestValue, this.token, "send_contact");
		return couldSend;
	}

	private JSONObject createRequestObject() {
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put("name", this.editName.getText().toString());
			jsonRequest.put("email", this.editEmail.getText().toString());
			jsonRequest.put("document", Mask.unmask(this.editCpf.getText().toString()));
			jsonRequest.put("birthday", this.editBirthday.getText().toString());
			jsonRequest.put("phone", Mask.unmask(this.editPhone.getText().toString()));
			jsonRequest.put("address", this.editAddress.getText().toString());
			jsonRequest.put("contact_subject_id", this.selectedSubject.getId());
			// The department id is always 1.
			jsonRequest.put("form_contact_department_id", 1);
			jsonRequest.put("message", this.editMessage.getText().toString());
			jsonRequest.put("shopping_id", this.shopping.getId());

			Log.i("JSON_OUTPUT", jsonRequest.toString());

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		return jsonRequest;
	}

	@Override
	public void onClick(final View view) {
		// Any view other than the sex field, that is, the subject field, opens the subject list.
		if(view.getId() == this.editSex.getId()) {
			final List<String> sexListItems = Arrays.asList("Não desejo informar", "Masculino", "Feminino");
			this.dialog(sexListItems);
		} else {
			this.dialog(this.subjectList);
		}
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Reacting only to gaining focus lets both the first tap, which focuses, and later clicks
		// open the dialog.
		if(hasFocus) {
			if(v.getId() == this.editSex.getId()) {
				final List<String> sexListItems = Arrays.asList("Não desejo informar", "Masculino", "Feminino");
				this.dialog(sexListItems);
			} else {
				this.dialog(this.subjectList);
			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Items are told apart by runtime class: ContactSubject objects come from the subject
		// list, anything else is taken as a String from the sex list.
		if(parent.getItemAtPosition(position).getClass().equals(ContactSubject.class)) {
			this.selectedSubject = (ContactSubject) parent.getItemAtPosition(position);

			this.editSubject.setText(this.selectedSubject.getName());
			this.editSubject.setError(null);

		} else {
			final String item = (String) parent.getItemAtPosition(position);
			this.editSex.setText(item);
			this.editSex.setError(null);
		}

		this.dialog.dismiss();
	}

	@Override
	public void processFinish(final JSONObject output, final String tag) {
		this.progress.dismiss();

		// Error replies alert only for the send request; an error on the subject request just
		// leaves subjectList empty.
		if(output.has("error")) {
			if(tag != null) {
				if(tag.equals("send_contact")) {
					this.couldSend = false;
					this.resultMessage = getString(R.string.erro_ws_not_found);
					Alert.show(this, false, resultMessage, 3000L);
				}
			}

		} else if(tag != null && tag.equals("subjects")) {
			this.populateSubjectList(output);

		} else {
			// Any error-free reply not tagged "subjects" is treated as a send result: an empty
			// object means failure, otherwise the "status" text becomes the message and the fields
			// are cleared. If "status" is absent, resultMessage keeps its previous value.
			if(output.length() == 0) {
				this.resultMessage = getString(R.string.erro_ws_not_found);
				this.couldSend = false;

			} else {
				try {

					this.resultMessage = output.getString("status");
					this.couldSend = true;
					CompomentUtil.clearText(this.components);

				} catch (JSONException e) { e.printStackTrace(); }
			}

			Alert.show(this, false, this.resultMessage, 3000L);
		}
	}

	private void populateSubjectList(final JSONObject output) {
		try {
			// The "subjects" value is reparsed from its string form, and each element is converted
			// to a ContactSubject with Gson and appended, so a second reply would add its subjects
			// again.
			JSONArray arrayJSON = new JSONArray(output.get("subjects").toString());
			Gson gson = new Gson();

			for(int index = 0; index < arrayJSON.length(); index++) {
				ContactSubject subject = gson.fromJson(arrayJSON.get(index).toString(), ContactSubject.class);

				this.subjectList.add(subject);
			}
		} catch (JSONException e) { Log.e(TAG, e.getMessage()); }
	}

	@Override
	public void processFinish(final JSONArray output, final String tag) {}

	private void dialog(final List<?> itemList) {
		this.dialog = new Dialog(this);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so only picking an item or the back key closes it.
		this.dialog.setCancelable(false);

		View view = this.getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);
		ListView list = view.findViewById(R.id.list_item);

		// Sex options are passed as Strings and subjects as ContactSubject objects, and
		// onItemClick relies on that difference.
		TextAdapter adapter = new TextAdapter(this, itemList);

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		// Consumes every key; only the back key closes the dialog
		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					InternalActivityContactForm.this.dialog.dismiss();
				}
				return true;
			}
		});

		this.dialog.setContentView(view);
		this.dialog.show();
	}
}
