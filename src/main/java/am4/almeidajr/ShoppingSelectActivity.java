/*
 * Loads the shopping list when the screen is created, using a GET that carries the user token, or
 * the guest token when no user is logged in. The chosen shopping is then recorded with a PUT of
 * its shopping_id. Before each request the progress field gets a new dialog, which the reply
 * handler dismisses. After a successful PUT, the user is saved through DataManager, the Parse
 * installation gets the shopping id, and the screen moves on to HomeActivity or InterestsActivity.
 * The static Constants.SHOPPING carries the chosen shopping from the row tap to the reply handler,
 * which reads it back.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.ShoppingAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.SingleShotLocationProvider;
import am4.almeidajr.util.VolleyConnection;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the shoppings. In editing mode a row tap saves the choice and returns home; otherwise the
 * selection goes on to the interests screen. Every server reply comes back through processFinish,
 * routed by the tag passed to connWs.
 */
public class ShoppingSelectActivity extends Activity implements OnTaskCompleted {

    private VolleyConnection connection;
    private static final String TAG = ShoppingSelectActivity.class.getSimpleName();
    private Progress progress;
    private User user;
    private Shopping shopping;
    private List<Shopping> shoppingList;
    /**
     * Read from the "isEditing" intent extra, with false when the extra is absent. It decides
     * whether rows react to taps, whether the page counter shows, and what the adapter receives.
     */
    private Boolean isEditing;
    private ListView listView;
    /**
     * Mirrors whether the next menu item is enabled. It is cleared while the goToNextScreen
     * request is pending and set again on any object reply.
     */
    private Boolean menuAtivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping);
        Log.i(TAG, "CREATED");
        connection = new VolleyConnection(this);
        connection.delegate = this;
        menuAtivo = true;
        // The user can be null (a guest). Editing-mode taps then only pick the shopping and go
        // home, and the home button just finishes.
        user = (User)getIntent().getSerializableExtra("extras");
        isEditing = getIntent().getBooleanExtra("isEditing", false);

        // A non-null static shopping means one was chosen earlier in this process, so the action
        // bar offers a back button instead of a plain title.
        if (Constants.SHOPPING != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setIcon(R.drawable.ic_back);
            getActionBar().setTitle(getString(R.string.btn_back));
        }

        this.listView = findViewById(R.id.list_shopping);

        // Only editing mode attaches a tap handler here. Outside editing, selection is left to the
        // adapter, which gets !isEditing.
        if (isEditing) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    shopping = (Shopping)listView.getItemAtPosition(position);
                    // The static copy is what the refresh_shopping reply handler reads later. If
                    // this tap is skipped, it writes whatever shopping was chosen before.
                    Constants.SHOPPING = shopping;

                    if (user != null) {
                        user.setShopping(shopping);

                        DataManager data = new DataManager(ShoppingSelectActivity.this);
                        // The choice is stored locally before the server confirms it, and the
                        // reply handler stores it again.
                        data.insertUser(user);

                        JSONObject params = new JSONObject();
                        try {
                            params.put("shopping_id", shopping.getId());
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        progress = Progress.show(ShoppingSelectActivity.this, getString(R.string.load_dialog), false, false, null);
                        // The "refresh_shopping" tag sends this reply to the branch that saves the
                        // shopping and returns to HomeActivity.
                        connection.connWs("https://shoppings.example/api/customer/preferences/shopping", Request.Method.PUT, params, Constants.TOKEN_USER, "refresh_shopping");
                    } else {
                        // A guest has no server preference to update, so the tapped shopping goes
                        // straight to HomeActivity as its extra.
                        startActivity(new Intent(ShoppingSelectActivity.this, HomeActivity.class).putExtra("extras", shopping));
                        finish();
                    }
                }
            });
        }


        if (!isEditing)
            findViewById(R.id.count_page).setVisibility(View.VISIBLE);

        progress = Progress.show(ShoppingSelectActivity.this, getString(R.string.load_dialog), false, false, null);
        // The "shopping" tag routes the reply into parsing and populateList. Every other request
        // depends on this list having been shown first.
        connection.connWs("https://shoppings.example/api/shoppings", Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "shopping");
    }

    /**
     * Copies only latitude and longitude into fresh Location objects. Location.distanceTo then
     * returns the distance in meters as a float.
     */
    public float getDistance(Location myLocation, Location storeLocation) {
        Location from = new Location("One");
        from.setLatitude(myLocation.getLatitude());
        from.setLongitude(myLocation.getLongitude());

        Location to = new Location("Two");
        to.setLatitude(storeLocation.getLatitude());
        to.setLongitude(storeLocation.getLongitude());

        return from.distanceTo(to); //distance in meter

    }




    /**
     * This runs again after each invalidateOptionsMenu call, so menuAtivo is read afresh every
     * time the menu is rebuilt.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.menu_next).setEnabled(menuAtivo);
        menu.removeItem(R.id.menu_next);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // A guest simply leaves the screen. A logged-in user returns to HomeActivity with
                // the shopping stored on the user.
                if (user == null)
                    finish();
                else {
                    Intent intent = new Intent(ShoppingSelectActivity.this, HomeActivity.class).putExtra("extras", user.getShopping());
                    // With SINGLE_TOP and CLEAR_TOP, an existing HomeActivity in the task is
                    // reused and the activities above it are closed, instead of a new copy being
                    // stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Constants.CHANGE_SHOPPING = false;
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.menu_next:
                goToNextScreen();
                break;
        }

        // The super result is returned even after home was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires a static shopping that reports isSelected. A null shopping and an unselected one
     * get the same 1.5-second alert, and no request is sent.
     */
    public void goToNextScreen() {

        Log.i(TAG, "NEXT");

        if (Constants.SHOPPING != null) {
            if (!Constants.SHOPPING.isSelected()) {
                Alert.show(this, false, getString(R.string.select_a_shopping), 1500L);
            }
            else {
                JSONObject params = new JSONObject();
                try {
                    params.put("shopping_id", Constants.SHOPPING.getId());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

                // Disabling the menu blocks a second submission while this PUT is in flight.
                // processFinish turns it back on.
                menuAtivo = false;
                invalidateOptionsMenu();

                progress = Progress.show(this, getString(R.string.load_dialog), false, false, null);
                // The tag here is a URL string that matches neither "shopping" nor
                // "refresh_shopping", so the reply falls into the handler's last branch, which
                // leads to InterestsActivity.
                connection.connWs("https://shoppings.example/api/customer/preferences/shopping", Request.Method.PUT, params, Constants.TOKEN_USER, "http://shoppings.example/api/customer/preferences/shopping");
            }
        } else {
            Alert.show(this, false, getString(R.string.select_a_shopping), 1500L);
        }
    }

    @Override
    public void processFinish(JSONArray output, String tag) { }

    @Override
    public void processFinish(JSONObject output, String tag) {
        // The menu is re-enabled on every object reply, including errors, so the user can retry.
        menuAtivo = true;
        invalidateOptionsMenu();
        // A reply with either key counts as a failure. If only "code" is present,
        // getString("error") throws, and the catch shows the generic message without detail.
        if (output.has("error") || output.has("code")) {
            progress.dismiss();
            try {
                Alert.show(ShoppingSelectActivity.this, false, getString(R.string.erro_ws_not_found) + " \n" + output.getString("error"), 3000L);
            } catch (JSONException e) {
                e.printStackTrace();
                Alert.show(ShoppingSelectActivity.this, false, getString(R.string.erro_ws_not_found), 3000L);
            }
        } else {
            try {
                if (tag != null && tag.equals("shopping")) {
                    JSONArray shoppings = output.getJSONArray("shoppings");
                    Log.d("Shoppings", new Gson().toJson(shoppings));
                    this.shoppingList = new ArrayList<>();
                    for (int i = 0; i < shoppings.length(); i++) {
                        // Each array element is turned back into a string and mapped onto Shopping
                        // on its own.
                        Shopping shopping = new Gson().fromJson(shoppings.get(i).toString(), Shopping.class);
                        this.shoppingList.add(shopping);
                    }
                    populateList(shoppingList);
                }
                else if (tag != null && tag.equals("refresh_shopping")) {
                    // Constants.SHOPPING holds the shopping from the tap. The shopping field
                    // passed to HomeActivity below is the same object, set in that handler.
                    user.setShopping(Constants.SHOPPING);
                    DataManager dt = new DataManager(ShoppingSelectActivity.this);
                    dt.insertUser(user);
                    setShoppingParse();

                    Intent intent = new Intent(ShoppingSelectActivity.this, HomeActivity.class).putExtra("extras", shopping);
                    startActivity(intent);
                    finish();
                }
                else {
                    user.setShopping(Constants.SHOPPING);
                    DataManager dt = new DataManager(ShoppingSelectActivity.this);
                    dt.insertUser(user);
                    setShoppingParse();

                    // The brand selections are emptied so that the interests screen starts fresh
                    // for the new shopping.
                    Constants.BRANDS.clear();
                    Intent intent = new Intent(ShoppingSelectActivity.this, InterestsActivity.class).putExtra("extras", user);
                    startActivity(intent);
                }
                // This line is reached only when the chosen branch completes without throwing. A
                // caught exception is logged and this dismiss is skipped.
                progress.dismiss();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Needs user.getShopping() to be non-null, and both callers set it just before. For example, a
     * stored "12" with shopping id 7 becomes "7", a stored "9999" stays, and a missing value is
     * set to "7". The save runs in the background, and its callback only logs the outcome.
     */
    private void setShoppingParse() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        if (installation.get("shopping_id") != null) {
            // keep the reserved "9999" value instead of overwriting it
            if (!"9999".equals(installation.get("shopping_id"))) {
                installation.put("shopping_id", String.valueOf(user.getShopping().getId()));
            }
        } else {
            installation.put("shopping_id", String.valueOf(user.getShopping().getId()));
        }
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "salved shopping_id.");
                } else {
                    Log.e("com.parse.push", "failed to save shopping_id", e);
                }
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Without fine-location permission, the list is bound at once with no distances. With
     * permission, a single fix is requested, and its callback fills in distances and binds a new
     * adapter.
     */
    private void populateList(final List<Shopping> shoppingList) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // This one object is filled by the callback and handed to getDistance for every shop.
            final Location currentLocation = new Location("");

            SingleShotLocationProvider.requestSingleUpdate(this,
                    new SingleShotLocationProvider.LocationCallback() {
                        @Override public Location onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                            // The flag is static, so it stays true for the rest of the process.
                            // Later calls then skip the immediate binding below and wait for this
                            // callback.
                            Constants.LOCATION_ACTIVE = true;
                            currentLocation.setLatitude(location.latitude);
                            currentLocation.setLongitude(location.longitude);

                            for (Shopping store : shoppingList) {
                                Log.d(TAG, String.format("my location is %s : %s", location.latitude, location.longitude));

                                Location shopLocation = new Location("shop");
                                // Double.parseDouble throws on a null or non-numeric coordinate
                                // string; such a shop gets no distance.
                                try {
                                    shopLocation.setLatitude(Double.parseDouble(store.getLatitude()));
                                    shopLocation.setLongitude(Double.parseDouble(store.getLongitude()));
                                } catch (NumberFormatException | NullPointerException e) {
                                    continue;
                                }

                                store.setDistance(getDistance(currentLocation, shopLocation));
                            }
                            // The adapter is rebuilt after the distances are set, replacing any
                            // adapter bound earlier without distances.
                            ShoppingAdapter adapter = new ShoppingAdapter(ShoppingSelectActivity.this, shoppingList, !isEditing);
                            listView.setAdapter(adapter);

                            return currentLocation;
                        }
                    });

            // If no fix has arrived yet, the list is shown now without distances. For example, on
            // the first visit the list appears at once and is replaced when the callback runs.
            if (!Constants.LOCATION_ACTIVE) {
                ShoppingAdapter adapter = new ShoppingAdapter(this, shoppingList, !isEditing);
                listView.setAdapter(adapter);
            }

        } else {
            ShoppingAdapter adapter = new ShoppingAdapter(this, shoppingList, !isEditing);
            listView.setAdapter(adapter);
        }
        // The dialog closes once the list is bound or the location request has been issued,
        // without waiting for a fix.
        progress.dismiss();
    }

    /**
     * Requests one location update from a background thread and copies the reported coordinates
     * into mCurrentLocation inside the callback.
     */
    class AsyncLocation extends AsyncTask<String, String, Location> {

        final Context mContext;
        /**
         * This object is created empty and shared with the callback, which writes the latitude and
         * longitude into it.
         */
        final Location mCurrentLocation = new Location("");

        AsyncLocation(Context context) {
            mContext = context;
        }

        @Override
        protected Location doInBackground(String... string) {

            SingleShotLocationProvider.requestSingleUpdate(mContext,
                    new SingleShotLocationProvider.LocationCallback() {
                        @Override public Location onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                            mCurrentLocation.setLatitude(location.latitude);
                            mCurrentLocation.setLongitude(location.longitude);
                            return mCurrentLocation;
                        }
                    });

            while (mCurrentLocation.getLatitude() != 0.0) {
            }

            return mCurrentLocation;
        }

        @Override
        protected void onPostExecute(Location location) {
            // Only delegates to the base implementation. The returned location is not used here.
            super.onPostExecute(location);
        }
    }
}
