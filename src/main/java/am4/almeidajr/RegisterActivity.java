/*
 * Collects a new customer's sign-up fields, checks them on the device, then posts them as JSON to
 * the customer endpoint and reacts to the reply. The gender field opens a choice dialog instead of
 * taking typed text, and the chosen label is turned into a server code when the request is built.
 * Checking and sending both run from the "next" menu item. The VolleyConnection made in onCreate
 * hands the object reply to processFinish, which either stores the user and opens the shopping
 * selection screen, or shows an alert when the code is 400. The progress field is set just before
 * the request and dismissed in that callback.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.TextAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.Mask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.Tools;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.EditText;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
        , View.OnFocusChangeListener, OnTaskCompleted {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    /**
     * Starts empty and is replaced by the user parsed from a successful reply, which is also
     * passed on to the next screen.
     */
    private User user;
    private EditText edtName, edtEmail, edtNewPass, edtGender, edtRepeatPass, edtCpf, edtBirthday;
    private Dialog dialog;
    /**
     * Fields passed to CompomentUtil.hasEditTextEmpty before sending; CPF and gender are not in
     * this list, so only their own checks below apply to them.
     */
    private List<EditText> editTextList;
    private VolleyConnection connection;
    private Progress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(" Voltar");

        edtName = findViewById(R.id.edt_name);
        edtEmail = findViewById(R.id.edt_email);
        edtNewPass = findViewById(R.id.edt_new_pass);
        edtRepeatPass = findViewById(R.id.edt_repeat_pass);
        edtCpf = findViewById(R.id.edt_cpf);
        edtBirthday = findViewById(R.id.edt_birthday);
        // The mask's "##/##/####" shape matches the "dd/MM/yyyy" pattern that
        // Tools.isThisDateValid checks when the form is sent.
        edtBirthday.addTextChangedListener(Mask.insert("##/##/####", edtBirthday));
        edtGender = findViewById(R.id.edt_sex);
        // Both the click and the focus listener open the dialog, so the tap that first focuses the
        // field already shows the choices.
        edtGender.setOnClickListener(this);
        edtGender.setOnFocusChangeListener(this);

        editTextList = Arrays.asList(edtName, edtEmail, edtBirthday, edtNewPass, edtRepeatPass);

        user = new User();

        connection = new VolleyConnection(this);
        // Without the delegate, replies from connWs would never reach processFinish.
        connection.delegate = this;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_next:

                // Each check below returns false at its first failure and sets an error on the
                // field concerned, so nothing is sent until every check passes.
                if (CompomentUtil.hasEditTextEmpty(editTextList)) {
                    return false;
                }

                // Both passwords are compared as typed, before hashing.
                if (!edtNewPass.getText().toString().equals(edtRepeatPass.getText().toString())) {
                    edtRepeatPass.setError("Certifique-se de digitar senhas id\u00eanticas.");
                    return false;
                }

                Pattern p = Pattern.compile("\\b[\\w.%-]+@[-.\\w]+\\.[A-Za-z]{2,}\\b");
                Matcher m = p.matcher(edtEmail.getText().toString());
                if (!m.find()) {
                    edtEmail.setError("E-mail inv\u00e1lido.");
                    return false;
                }

                // Birthday and CPF are checked only when they are filled in.
                if (!edtBirthday.getText().toString().isEmpty()) {
                    if (!Tools.isThisDateValid(edtBirthday.getText().toString(), "dd/MM/yyyy")) {
                        edtBirthday.setError("Data de nascimento inv\u00e1lida");
                        return false;
                    }
                }

                if (!edtCpf.getText().toString().isEmpty()) {
                    if (!Tools.validateCPF(edtCpf.getText().toString())) {
                        edtCpf.setError("CPF inv\u00e1lido");
                        return false;
                    }
                }

                // The connectivity check comes after the field checks, so field errors show first
                // even when offline.
                if (!Tools.hasConnection(this)) {
                    Alert.show(this, false, getString(R.string.erro_internet_not_found), 3000);
                    return false;
                }

                // Dismissed in processFinish once the reply arrives.
                progress = Progress.show(this, getString(R.string.load_dialog), true, false, null);
                JSONObject params = new JSONObject();
                try {
                    params.put("name", edtName.getText().toString());
                    params.put("email", edtEmail.getText().toString());
                    // The server's codes "m" and "f"; "" for not informed or not chosen.
                    params.put("gender", edtGender.getText().toString().equals("Masculino") ? "m" : edtGender.getText().toString().equals("Feminino") ? "f" : "");
                    params.put("birthday", edtBirthday.getText().toString());
                    params.put("document", edtCpf.getText().toString());
                    // The password entry carries the result of Tools.criptografar, not the typed
                    // text.
                    params.put("password", Tools.criptografar(edtNewPass.getText().toString()));
                    params.put("newsletter", "0");
                    params.put("origin", "app");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                // POST with a null token, because a new customer has none yet.
                connection.connWs("https://api.example/api/customer/", Request.Method.POST, params, null, null);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        dialog();
    }

    /**
     * Builds a new dialog on each call. Touches outside it do not close it; the key listener
     * dismisses it on Back and returns true for every key, so all key events are consumed.
     */
    private void dialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_dropdown_layout, null);

        ListView listView = view.findViewById(R.id.list_item);
        // Choosing "Não desejo informar" ends up as "" in the request's gender value.
        listView.setAdapter(new TextAdapter(RegisterActivity.this, Arrays.asList("Não desejo informar","Masculino","Feminino")));
        listView.setOnItemClickListener(this);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The chosen label goes into the field as plain text, and its error is cleared.
        String item = (String) parent.getItemAtPosition(position);
        edtGender.setText(item);
        edtGender.setError(null);

        dialog.dismiss();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            dialog();
        }
    }

    @Override
    public void processFinish(JSONObject output, String tag) {

        // A reply with neither an "error" nor a "code" key is treated as success.
        if (!output.has("error") && !output.has("code")) {

            // The whole reply is parsed into a User and saved through DataManager before leaving
            // the screen.
            user = new Gson().fromJson(output.toString(), User.class);
            new DataManager(this).insertUser(user);

            // Later requests, such as the search request, send this token in place of the guest
            // token.
            Constants.TOKEN_USER = user.getAuth_token();
            startActivity(new Intent(this, ShoppingSelectActivity.class).putExtra("extras", user));

            progress.dismiss();

        } else {

            progress.dismiss();

            // Only a 400 reply shows an alert. The error text is matched by substring, so a
            // message containing "Email" picks the e-mail message, one containing "Cpf" picks the
            // CPF message, and any other picks the generic one.
            if (output.optInt("code") == 400) {

                if (output.optString("error", "error").contains("Email")) {
                    Alert.show(this, false, getString(R.string.error_email), 3000);
                } else if (output.optString("error", "error").contains("Cpf")) {
                    Alert.show(this, false, getString(R.string.error_cpf), 3000);
                } else {
                    Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
                }

            }
        }
    }

    /**
     * Empty because this screen uses connWs, whose reply arrives as a JSON object.
     */
    @Override
    public void processFinish(JSONArray output, String tag) {

    }
}
