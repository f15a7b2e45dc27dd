/*
 * Sends the typed words with the current shopping's id to the search endpoint and lists the
 * results, showing ten more each time the page button is pressed, up to thirty. A search starts
 * from the keyboard's Done action or the dismiss-keyboard button. The array reply reaches
 * processFinish, which parses the items into resultList on a background task and then calls
 * populateList to fill filteredList and the list view. resultList holds every parsed result and
 * filteredList holds the visible leading slice; each page press calls populateList again, which
 * sizes the next slice from filteredList's current size. Tapping a result opens a detail screen
 * chosen by the result's entity class.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.SearchListAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.internals.InternalActivityCine;
import am4.almeidajr.internals.InternalActivityGastronomy;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.internals.InternalActivityStore;
import am4.almeidajr.model.Gastronomy;
import am4.almeidajr.model.Stores;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.EditText;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements TextWatcher, OnTaskCompleted, AdapterView.OnItemClickListener
        , View.OnClickListener {

    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * The visible leading slice of resultList; its size decides how far the next page reaches.
     */
    private List<SearchResult> filteredList;
    private EditText inputSearch;
    /**
     * Every result parsed from the last reply; both lists are replaced on each new reply.
     */
    private List<SearchResult> resultList;
    private ListView listView;
    private VolleyConnection connection;
    private Progress progress;
    /**
     * Read once in onCreate; null means no stored user, which blocks the notifications screen.
     */
    private User user;
    private Button btnPage;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on resume redraws the notification badge with the current count.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        connection = new VolleyConnection(this);
        connection.delegate = this;

        user = new DataManager(this).getUser();

        findViewById(R.id.btn_dismiss_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText();
            }
        });

        ImageView imageView = findViewById(R.id.img_header_search);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_placeholder));
        // The placeholder stays until the download replaces it.
        new DownloadImageTask(imageView).execute(Constants.SHOPPING.getShopping_picture());

        inputSearch = findViewById(R.id.edt_input_search);
        inputSearch.addTextChangedListener(this);
        inputSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done starts a search; returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchText();
                    return true;
                }
                return false;
            }
        });

        listView = findViewById(R.id.list_result_search);
        listView.setOnItemClickListener(this);

        btnPage = findViewById(R.id.btn_page_results);
        btnPage.setOnClickListener(this);
        // Hidden until populateList finds more results than are shown.
        btnPage.setVisibility(View.GONE);

        filteredList = new ArrayList<>();
    }

    private void searchText() {

        // Dismissed in populateList or in the error branch of processFinish.
        progress = Progress.show(SearchActivity.this,
                getString(R.string.load_dialog), false, false, null);

        JSONObject params = new JSONObject();
        try {
            params.put("shopping_id", Constants.SHOPPING.getId());
            params.put("words", inputSearch.getText().toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        // Uses the user token set at login or sign-up, falling back to the guest token.
        connection.connWsArray("https://api.example/api/search"
                , Request.Method.POST, params, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        CompomentUtil.dismissKeyboard(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.home, menu);

        MenuItem search = menu.findItem(R.id.btn_search);
        // The search item is hidden because this is already the search screen.
        search.setVisible(false);

        // The badge is drawn only when the count is positive.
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

            case R.id.action_share:

                CompomentUtil.Shared(this,
                        "Quer ver as promo\u00e7\u00f5es que est\u00e3o acontecendo no shopping agora? \u00c9 s\u00f3 baixar o APP Shopping Exemplo e aproveitar! \nhttps://app.example/android \nhttps://app.example/ios",
                        "", "");

                break;

            case R.id.btn_notify:

                // Opening notifications needs a stored user; finish() closes this screen after
                // starting it.
                if (user != null) {
                    startActivity(new Intent(SearchActivity.this, NotificationActivity.class)
                            .putExtra("extras", Constants.SHOPPING));
                    finish();
                } else {
                    Alert.show(SearchActivity.this, false, getString(R.string.login_required), 3000);
                }

                break;

            case R.id.btn_spotify:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music.example/user/playlist")));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Clearing the text hides the list but leaves the result lists as they are.
        if (inputSearch.getText().length() == 0) {
            listView.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void processFinish(final JSONArray output, String tag) {

        try {
            // Both lists are reset on each reply, so paging starts again at ten.
            resultList = new ArrayList<>();
            filteredList = new ArrayList<>();

            // An empty array goes through populateList with an empty list, which shows the "not
            // found" view.
            if (output.length() <= 0) {
                populateList(resultList);
            } else {
                // The server's errors are read from the first element's "error" or "code" key.
                if (output.getJSONObject(0).has("error") || output.getJSONObject(0).has("code")) {

                    progress.dismiss();
                    // On 403 the user is signed out and MainActivity is started with CLEAR_TOP and
                    // SINGLE_TOP, so an existing instance is reused and the screens above it are
                    // closed.
                    if (output.getJSONObject(0).optInt("code") == HttpURLConnection.HTTP_FORBIDDEN) {
                        CompomentUtil.signOutUser(this, user);
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        Alert.show(this, false, getString(R.string.erro_ws_not_found), 1500);
                    }

                } else {

                    // Parsing runs off the main thread; onPostExecute runs on the main thread,
                    // where populateList can change views.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {

                            // Each array element becomes one SearchResult, appended in server
                            // order.
                            for (int i = 0; i < output.length(); i++) {

                                JSONObject response = null;
                                try {
                                    response = output.getJSONObject(i);
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage());
                                }

                                resultList.add(new Gson().fromJson(response.toString(), SearchResult.class));

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            populateList(resultList);
                        }
                    }.execute();

                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Shows the empty-result view for an empty list; otherwise it takes the next leading slice of
     * list and sets a new adapter on it.
     */
    private void populateList(List<SearchResult> list) {
        progress.dismiss();

        if (list.isEmpty()) {
            btnPage.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            findViewById(R.id.result_not_found).setVisibility(View.VISIBLE);
        } else {

            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.result_not_found).setVisibility(View.GONE);

            // show ten more results per page, up to thirty
            int count = filteredList.size() + 10;
            int max = 30;

            // With 25 results, the first call gives count 10, so max is 10 and the button shows;
            // the second gives 20, so max is 20 and the button shows. The third gives 30, which is
            // not below 25, so max becomes 25 and the button hides. With 50 results, the third
            // call gives count 30, which reaches the limit, so max stays 30 and the button hides.
            if (count < list.size()) {
                if (count >= max) {
                    btnPage.setVisibility(View.GONE);
                } else {
                    max = count;
                    btnPage.setVisibility(View.VISIBLE);
                }
            } else {
                max = list.size();
                btnPage.setVisibility(View.GONE);
            }

            int index = 0;
            // The slice is cleared and refilled from index 0, so it is always a prefix of list.
            filteredList.clear();
            while (index < max) {
                filteredList.add(list.get(index));
                index++;
            }

            SearchListAdapter adapter = new SearchListAdapter(this, filteredList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Sizes the list to its children after the adapter is set.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CompomentUtil.setListViewHeightBasedOnChildren(listView);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Only the page button is handled; it shows the next slice of the results already loaded,
        // without a new request.
        switch (v.getId()) {

            case R.id.btn_page_results:

                populateList(resultList);

                break;

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item is taken from the adapter, so it is the same SearchResult that is shown at that
        // row.
        SearchResult item = (SearchResult) parent.getAdapter().getItem(position);

        Intent intent = null;

        // A "Store" with entity_type 1 opens the store screen; any other "Store" type opens
        // gastronomy. Both screens get a model built from id, name and logo. "News" and "Sale"
        // pass only the id, and any other class opens the cinema screen.
        if (item.getEntity_class().equals("Store")) {
            if (item.getEntity_type() == 1) {
                Stores stores = new Stores();
                stores.setId(item.getId());
                stores.setName(item.getName());
                stores.setLogo(item.getLogo());
                intent = new Intent(SearchActivity.this, InternalActivityStore.class)
                        .putExtra("extras", stores);
            } else {
                Gastronomy gastronomy = new Gastronomy();
                gastronomy.setId(item.getId());
                gastronomy.setName(item.getName());
                gastronomy.setLogo(item.getLogo());
                intent = new Intent(this, InternalActivityGastronomy.class)
                        .putExtra("extras", gastronomy);
            }
        } else if (item.getEntity_class().equals("News")) {
            intent = new Intent(this, InternalActivityNews.class).putExtra("id", item.getId());
        } else if (item.getEntity_class().equals("Sale")) {
            intent = new Intent(this, InternalActivityOffer.class).putExtra("id", item.getId());
        } else {
            intent = new Intent(this, InternalActivityCine.class).putExtra("id", item.getId());
        }

        startActivity(intent);
    }

    /**
     * Empty because search replies come through connWsArray as an array.
     */
    @Override
    public void processFinish(JSONObject output, String tag) {

    }

    /**
     * Gson target for each array element; its field names match the reply's JSON keys.
     */
    public class SearchResult {

        private int id;
        private String entity_class;
        private int entity_type;
        private String name;
        private String logo;
        private String link;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getEntity_class() {
            return entity_class;
        }

        public void setEntity_class(String entity_class) {
            this.entity_class = entity_class;
        }

        public int getEntity_type() {
            return entity_type;
        }

        public void setEntity_type(int entity_type) {
            this.entity_type = entity_type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }


}
