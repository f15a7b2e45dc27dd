/*
 * Builds the home screen for one mall. It shows the user's name and picture, an embedded web page
 * for that mall, its logo and opening hours, and one list that switches between promotion segments
 * and the user's own coupons. onCreateView wires the views and sends Volley requests. Each reply
 * comes back through processFinish, which branches on the request tag to fill an adapter or the
 * header. The static shopping must be non-null before onCreateView runs, and the static IS_TICKETS
 * decides which list onResume reloads. A Firebase listener added in the constructor keeps
 * linkAppShopping current until onDestroy removes it.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.LicenseTermActivity;
import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.ShoppingSelectActivity;
import am4.almeidajr.WelcomeActivity;
import am4.almeidajr.adapter.SegmentAdapter;
import am4.almeidajr.adapter.TicketAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.fcm.FCMAppUpdateTokenServer;
import am4.almeidajr.internals.InternalActivityNews;
import am4.almeidajr.internals.InternalActivityOffer;
import am4.almeidajr.model.ButtonSorteioPromo;
import am4.almeidajr.model.Featured;
import am4.almeidajr.model.LinkAppShopping;
import am4.almeidajr.model.Segment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.BaseBackPressedListener;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.MeasurementApp;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.SingleShotLocationProvider;
import am4.almeidajr.util.TimeDiff;
import am4.almeidajr.util.VersionCodeStore;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the Volley reply delegate (OnTaskCompleted), and as the
 * back-press handler that lets the embedded web page go back first.
 */
public class HomeShoppingFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, OnTaskCompleted, HomeActivity.IOnBackPressed {

    private static final String TAG = HomeShoppingFragment.class.getSimpleName();
    /**
     * Static, so it is shared by all instances; onCreateView resets it to 1 each time the view is
     * built.
     */
    private  static int COUNT_PAGE = 1;
    /**
     * Public and static, so the choice outlives this instance and other classes can change it.
     * True means the segment list is shown and false means the user's coupons; changeStateButton
     * copies it into Constants.IS_TICKET.
     */
    public static boolean IS_TICKETS = true;
    static int counter;

    private VolleyConnection mConnection;
    private RecyclerView mSegmentListView;
    private ImageView mImgMyTickets;
    private TextView mNoTickets;
    private ImageView mImgTickets;
    private TicketAdapter mAdapter;
    private SegmentAdapter segmentAdapter;
    private List<Ticket> mTicketList;
    /**
     * Holds the tickets actually handed to the adapter; populateTicketsList clears it and refills
     * it from the latest coupon reply.
     */
    private List<Ticket> mTicketFilteredList;
    private List<Segment> segmentList;
    /**
     * Static, so a recreated fragment keeps the last mall; onCreateView replaces it only when the
     * activity intent carries an "extras" Shopping.
     */
    private static Shopping shopping;
    private TextView mTvSegmentFilter;
    private TextView mLabelSegmentID;
    private User user;
    private ImageView mBtnShoppings;
    private TextView bottonSorteioPromo;
    private Context mContext;
    private TextView txtName;
    private ImageView mImageProfile;
    private WebView webview;
    private TextView weekday;
    private TextView shoppingLocation;
    private TextView mTvOpenDay;
    private TextView mTvOpenHour;
    private RelativeLayout rlShowAll;
    private ConstraintLayout mViewHeader;
    private String redirect;
    /**
     * Shown in onCreateView and dismissed at the start of every processFinish, so the first reply
     * of any kind hides it.
     */
    private Progress progress;
    private ImageView logoImage, weatherIcon;
    private TextView weatherInfo, businessHourInfo;
    private View btnMyTicket, btnSorteioNatal;
    /**
     * Stays null until Firebase delivers the node; while it is null, OpenActionButton ignores the
     * store argument and uses action_button.
     */
    private LinkAppShopping linkAppShopping;
    private DatabaseReference myRef;
    private ValueEventListener linkListener;
    private Button btnPromotion;
    private Button btnPage;

    /**
     * Registers the Firebase listener at construction time, before any view exists. The returned
     * listener is kept so onDestroy can detach exactly this one.
     */
    public HomeShoppingFragment() {

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        myRef = database.getReference("act-btn-shopping-android");

        linkListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Maps the snapshot onto LinkAppShopping; if the node holds no data this yields
                // null, which OpenActionButton treats as not loaded.
                linkAppShopping = dataSnapshot.getValue(LinkAppShopping.class);
                System.out.println(linkAppShopping);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.out.println("The read failed: " + error.getCode());
            }

        });

    }

    /**
     * Returns true only when the web view took the back press by stepping back in its own history.
     * Returning false, also before the view exists, lets the activity handle back normally.
     */
    @Override
    public boolean onBackPressed() {
        if (webview == null){
            return false;
        }else {
            if (webview.canGoBack()){
                webview.goBack();
                return true;
            }else {
                return  false;
            }
        }
    }



    /**
     * Wires the views, loads the mall's web page, and sends the segments, home-info and (for a
     * logged-in user) licence requests. It also asks for one location fix and registers the push
     * token. Replies may arrive in any order; processFinish handles each by its tag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        ((HomeActivity) getActivity()).setOnBackPressedListener(new BaseBackPressedListener(this));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Home", "Home");

        View v = inflater.inflate(R.layout.fragment_home_shopping, container, false);
        // Stays visible until the first reply reaches processFinish.
        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);
        // The base context is used later to start ShoppingSelectActivity, WelcomeActivity and
        // LicenseTermActivity.
        this.mContext = getActivity().getBaseContext();
        // Starts paging again from 1 for each new view.
        COUNT_PAGE = 1;


        VersionCodeStore versionCodeStore = new VersionCodeStore();
        // The context must be assigned before execute, because the task runs on its own from here.
        versionCodeStore.mContext = getContext();
        versionCodeStore.execute();
        redirect = (String) getActivity().getIntent().getSerializableExtra("redirect");

        this.mConnection = new VolleyConnection(getActivity());
        this.mConnection.delegate = this;
        // Null for a guest; later steps such as the licence check, the profile image and the push
        // token are skipped when it is null.
        this.user = new DataManager(getActivity()).getUser();
        // If the intent has no "extras", the earlier static shopping is kept, so it must already
        // be non-null for the switch below.
        Shopping extras = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        if (extras != null) {
            shopping = extras;
        }

        logoImage = v.findViewById(R.id.txt_home_shopping_name);
        logoImage.setOnClickListener(this);


        this.bottonSorteioPromo = v.findViewById(R.id.botton_sorteio_promo);

        this.mNoTickets = v.findViewById(R.id.no_tickets);
        this.btnMyTicket = v.findViewById(R.id.btn_my_ticket);
        mImgTickets = v.findViewById(R.id.img_tickets);
        mImgMyTickets = v.findViewById(R.id.img_my_tickets);
        this.mTvOpenDay = v.findViewById(R.id.tv_day_open);
        this.mTvOpenHour = v.findViewById(R.id.tv_hour_open);
        this.txtName = v.findViewById(R.id.txt_name_user);
        this.mTvSegmentFilter = v.findViewById(R.id.tv_segment);
        this.mViewHeader = v.findViewById(R.id.view_header);
        this.btnSorteioNatal = v.findViewById(R.id.btn_sorteio_natal);


        webview = v.findViewById(R.id.webview);
        // JavaScript is required because onPageFinished injects a script into every loaded page.
        webview.getSettings().setJavaScriptEnabled(true); // enable javascript
        webview.setVerticalScrollBarEnabled(true);
        webview.setClickable(true);
        // Setting a WebViewClient keeps link navigation inside this web view instead of handing it
        // to an external browser.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Inject a stylesheet that hides the site's banners, header and footer
                    webview.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            "style.innerHTML = `" +
                            "div#smartbanner { display: none !important; }" +
                            "div#header-banner { padding-top: 0!important; }" +
                            "footer#footer-container { display: none!important; }" +
                            ".modal-h { display: none !important; }" +
                            "div#header-container { display: none !important; }" +
                            "`;" +
                            "parent.appendChild(style)" +
                            "})()");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the injection attempt, so a failed injection still completes normal
                // page-finished handling.
                super.onPageFinished(view, url);
            }
        });

        // Chooses the page by mall id 1 to 6; any other id leaves the web view blank.
        switch (shopping.getId()) {
            case 1:
                webview.loadUrl("http://www.mall-one.example/acontece");
                break;
            case 2:
                webview.loadUrl("http://www.mall-two.example/acontece");
                break;
            case 3:
                webview.loadUrl("https://www.mall-three.example/acontece");
                break;
            case 4:
                webview.loadUrl("http://www.mall-four.example/acontece");
                break;
            case 5:
                webview.loadUrl("http://www.mall-five.example/acontece");
                break;
            case 6:
                webview.loadUrl("http://www.mall-six.example/acontece");
                break;
        }

        // Opens the companion app by package name if it is installed; otherwise it opens that
        // package's store listing through a market URI.
        bottonSorteioPromo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appLink = "com.ajplace";
                Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(appLink);
                if (launchIntent != null) {
                    startActivity(launchIntent);//null pointer check in case package name was not found
                } else {
                    // Else, the app is not installed. Load to market.
                    Uri uri = Uri.parse("market://details?id=" + appLink);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
            }
        });

        this.mBtnShoppings = v.findViewById(R.id.btn_shoppings);
        this.mBtnShoppings.setOnClickListener(this);
        mLabelSegmentID = v.findViewById(R.id.label_segment_id);

        // Created here so populateTicketsList can clear it even if onResume has not yet replaced
        // it.
        mTicketFilteredList = new ArrayList<>();
        mSegmentListView = v.findViewById(R.id.lv_segments);
        mImageProfile = v.findViewById(R.id.img_profile);
        // Guests keep the default placeholder picture from the layout.
        if (user != null)
            new LoadProfileImage().execute(user.getUrl_image());

        // The user token is used when one is set and the guest token otherwise, the same rule as
        // every request in this screen. The tag "segments" routes the reply to the segment branch
        // of processFinish.
        mConnection.connWs(String.format("https://api.example/api/promotionsegment-v2/%s", shopping.getId()),
                Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "segments");

        // Sent with a null tag, so processFinish handles the reply in its final branch, which
        // reads the mall's logo and hours.
        mConnection.connWs(String.format("https://api.example/api/shopping/%s/home", shopping.getId()),
                Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);

        // Tagged "LICENSE"; if the reply says the terms were not accepted, processFinish opens the
        // licence screen.
        if (this.user != null)
            mConnection.connWs(String.format("https://api.example/api/customer/checkContract/%s/%s",
                            this.user.getId(), Constants.LICENSE_TERM_ID),
                    Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "LICENSE");

        // The provider fills this object from the first fix it reports. The callback then measures
        // the distance to a fixed reference coordinate and returns that reference point.
        final Location currentLocation = new Location("");
        SingleShotLocationProvider.requestSingleUpdate(getContext(),
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public Location onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                        currentLocation.setLatitude(location.latitude);
                        currentLocation.setLongitude(location.longitude);

                        Location shoppingPower =  new Location("");
                        shoppingPower.setLatitude(-26.920779);
                        shoppingPower.setLongitude(-49.070063);

                        getDistance(currentLocation, shoppingPower);

                        Log.d(TAG, String.format("my location is %s : %s", location.latitude, location.longitude));
                        return shoppingPower;
                    }
                });

        final float scale = getContext().getResources().getDisplayMetrics().density;



        // Must be found here, because onClick and populateTicketsList change its visibility.
        rlShowAll = v.findViewById(R.id.btn_show_all);

        // Registers the push token with the user's id and the user's own mall id, which may differ
        // from the static shopping shown here.
        if (user != null)
            FCMAppUpdateTokenServer.pushTokenSave(mConnection, String.valueOf(user.getId()), String.valueOf(user.getShopping().getId()));

        return v;
    }

    /**
     * Launches the app with the given package name, or opens its store listing when no launch
     * intent exists. NEW_TASK is added because the context passed in may not be an activity.
     */
    public void callApp(Context context, String app_name) {
        PackageManager manager = context.getPackageManager();

        Intent i = manager.getLaunchIntentForPackage(app_name);
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            goToMarket.setData(Uri.parse("market://details?id=" + app_name));
            context.startActivity(goToMarket);
        }
    }

    /**
     * Returns the straight-line distance as text. It truncates rather than rounds: 999.9 m gives
     * "999 m", exactly 1000 m gives "1000 m", and 1500.7 m gives "1 Km", since (int)(1.5007) is 1.
     */
    public String getDistance(Location myLocation, Location myShopping) {

        Location fromLocation = new Location("One");
        fromLocation.setLatitude(myLocation.getLatitude());
        fromLocation.setLongitude(myLocation.getLongitude());

        Location toLocation = new Location("Two");
        toLocation.setLatitude(myShopping.getLatitude());
        toLocation.setLongitude(myShopping.getLongitude());


        float distance = fromLocation.distanceTo(toLocation);

        String distanceString = (int)distance + " m";

        if (distance > 1000) {

            distanceString = (int)(distance / 1000) + " Km";

        }

        return distanceString;
    }

    /**
     * Re-reads the user, who may have logged in or out while the screen was away, and rebuilds
     * both adapters. It then empties them through clearList and requests the list chosen by
     * IS_TICKETS. Both adapters must exist before onClick, clearList or populateTicketsList run,
     * and this is where they are created.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.user = new DataManager(getActivity()).getUser();
        int shoppingId = shopping.getId();
        this.txtName.setText(this.user == null ? "Visitante" : this.user.getName());

        // Each adapter the screen discards stops its countdown timer.
        if (this.mAdapter != null) this.mAdapter.stopUpdateTimer();
        // mTicketList may still be null here if no coupon reply has arrived yet.
        this.mAdapter = new TicketAdapter(MyApplication.getAppContext(), mTicketList, getActivity());
        this.segmentAdapter = new SegmentAdapter(MyApplication.getAppContext(), this.segmentList, this.shopping, this.user, getActivity());
        mTicketFilteredList = new ArrayList<>();
        clearList();
        // Records a visit event for a logged-in user with the current mall id.
        if (this.user != null)
            MeasurementApp.measure(this.mConnection, String.valueOf(this.user.getId()), "2", shoppingId, null);

        // On the first display this repeats the segments request already sent from onCreateView.
        if (IS_TICKETS) {
            mConnection.connWs(String.format("https://api.example/api/promotionsegment-v2/%s", shopping.getId()),
                    Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "segments");
        } else {
            MeasurementApp.measure(this.mConnection, String.valueOf(this.user.getId()), "5", shoppingId, null);
            mConnection.connWs(String.format("https://api.example/api/mycoupons/%s/%s", shopping.getId(), this.user.getId()),
                    Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "mycoupons");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener added in the constructor holds this fragment.
        myRef.removeEventListener(linkListener);
        // Stops the countdown timer of the last adapter still attached.
        if (mAdapter != null) mAdapter.stopUpdateTimer();
    }




    /**
     * Re-reads the user on each click. The two list buttons switch IS_TICKETS, reset the filtered
     * list, swap the icons, empty both adapters and request the matching list. The mall button
     * opens the mall picker instead.
     */
    @Override
    public void onClick(View v) {
        this.user = new DataManager(getActivity()).getUser();
        int shoppingId = shopping.getId();
        if (v.getId() == R.id.btn_ticket) {
            MeasurementApp.measure(this.mConnection, String.valueOf(this.user.getId()), "3", shoppingId, null);
            IS_TICKETS = true;
            // A fresh list is assigned so the adapter built later does not share the old list
            // object.
            mTicketFilteredList = new ArrayList<>();
            changeStateButton();
            clearList();
            mConnection.connWs(String.format("https://api.example/api/promotionsegment-v2/%s", shopping.getId()),
                    Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "segments");
        } else if (v.getId() == R.id.btn_my_ticket) {
            // The user's own coupon list has no show-all entry, so it is hidden as soon as that
            // mode is chosen.
            rlShowAll.setVisibility(View.GONE);
            MeasurementApp.measure(this.mConnection, String.valueOf(this.user.getId()), "5", shoppingId, null);
            IS_TICKETS = false;
            mTicketFilteredList = new ArrayList<>();
            changeStateButton();
            clearList();
            mConnection.connWs(String.format("https://api.example/api/mycoupons/%s/%s", shopping.getId(), this.user.getId()),
                    Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "mycoupons");
        }

        if (v.getId() == R.id.btn_shoppings) {

            Intent intent = new Intent(mContext, ShoppingSelectActivity.class);
            intent.putExtra("extras", this.user);
            intent.putExtra("isEditing", true);
            // Sets the global flag before the picker starts so it can tell a mall change from a
            // first choice.
            Constants.CHANGE_SHOPPING = true;
            startActivity(intent);
            // Closes the home activity so going back from the picker does not return to a screen
            // for the old mall.
            getActivity().finish();
        }
    }

    /**
     * Decides what to open. If the Firebase link is not loaded or store is empty, it uses
     * action_button; otherwise it uses store. For either value, text starting with "http" opens in
     * a browser and anything else is treated as a package name for callApp. For example, with
     * linkAppShopping loaded and store set to a package name, that app is launched or its store
     * page is shown. Any exception, such as no activity for the intent, ends in a short toast.
     */
    public void OpenActionButton(String store, String action_button) {
        try {

            if (linkAppShopping == null || store == null || store.isEmpty()) {
                if (action_button.startsWith("http")) {
                    Uri uri = Uri.parse(action_button);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    callApp(getContext(), action_button);
                }
            } else if (store.startsWith("http")) {
                Uri uri = Uri.parse(store);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                callApp(getContext(), store);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Um erro ocorreu, tente novamente mais tarde", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces whatever is in R.id.container with the given fragment. It is not added to the back
     * stack, so back does not return to the previous fragment.
     */
    public void nextFragment(Fragment nextFragment, String tag) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, nextFragment, tag).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items whose type is exactly "Sale" open the offer screen; every other type opens the
        // news screen, and both receive the item id.
        Featured featured = (Featured) parent.getItemAtPosition(position);
        startActivity(featured.getType().equals("Sale")
                ? new Intent(getActivity(), InternalActivityOffer.class).putExtra("id", featured.getId())
                : new Intent(getActivity(), InternalActivityNews.class).putExtra("id", featured.getId()));
    }

    @Override
    public void processFinish(JSONObject output, String nameService) {
        // Dismissed before the isAdded check, so the spinner goes away even when the reply is
        // otherwise dropped.
        this.progress.dismiss();
        // A reply for a screen already left (or recreated) stops here.
        if (!isAdded()) return;
        // A 403 code signs the user out and stops. Any other error shows an alert and then falls
        // through; the parsing below then fails with a JSONException when the expected array is
        // absent, and that exception is logged.
        if (output.has("error") || output.has("code")) {
            if (output.optInt("code") == HttpURLConnection.HTTP_FORBIDDEN) {
                HomeActivity homeActivity = (HomeActivity) getActivity();
                if(homeActivity != null){
                    homeActivity.singOutUser();
                }
                return;
            }
            Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000L);
        }
        try {
            if (nameService != null && nameService.equals("segments")) {
                this.progress.dismiss();
                // Each element is turned back into text and mapped by Gson, so unknown fields are
                // ignored and missing ones stay at their defaults.
                JSONArray jsonSegments = output.getJSONArray("segments");
                this.segmentList = new ArrayList<>();
                for (int i = 0; i < jsonSegments.length(); i++) {
                    this.segmentList.add(new Gson().fromJson(jsonSegments.get(i).toString(), Segment.class));
                }
                // The same RecyclerView also shows tickets, so this swaps the segment adapter back
                // in.
                mSegmentListView.setAdapter(this.segmentAdapter);
                this.segmentAdapter.setFilter(this.segmentList);

            } else if (nameService != null && nameService.equals("mycoupons")) {
                // Each coupon is stamped with the current user's id, so this branch expects a
                // logged-in user.
                JSONArray jsonMyCoupons = output.getJSONArray("mycoupons");
                this.mTicketList = new ArrayList<>();
                for (int i = 0; i < jsonMyCoupons.length(); i++) {
                    Ticket ticket = new Gson().fromJson(jsonMyCoupons.get(i).toString(), Ticket.class);
                    ticket.setUserID(String.valueOf(this.user.getId()));
                    this.mTicketList.add(ticket);
                }

                populateTicketsList(this.mTicketList);
            } else if (nameService != null && nameService.equals("LICENSE")) {
                // A missing key throws a JSONException, which is caught and logged below.
                String paramName = "contrato_aceito";
                String isAccepted = output.getString(paramName);
                // "n" starts the welcome screen and then the licence screen, so the licence screen
                // opens on top and the welcome screen lies beneath it.
                if (isAccepted != null && isAccepted.equals("n")) {
                    Intent i = new Intent(mContext, WelcomeActivity.class);
                    startActivity(i);

                    Intent intent = new Intent(mContext, LicenseTermActivity.class);
                    startActivity(intent);

                }
            } else if (nameService != null && nameService.equals("bottonSorteioPromo")) {
                ButtonSorteioPromo promo;
                // Parse failures are swallowed here, so they never reach the outer JSONException
                // handler.
                try {
                    promo = new Gson().fromJson(output.toString(), ButtonSorteioPromo.class);
                } catch (Exception e) {
                }


            } else {
                // Replies without shopping_id are ignored, which includes error replies that reach
                // this branch.
                if (output.optInt("shopping_id", -1) == -1) return;
                ShoppingInfo info;
                Log.d("ShoppingRequest", output.toString());
                String weather = output.optString("weather", "");
                String weather_icon = output.optString("weather_icon", "");
                String hour_from = "";
                String hour_to = "";
                // Only the first business-hours entry is used. An empty array leaves both hours as
                // "", which populateShoppingInfo cannot parse, so it shows "Fechado Hoje". A
                // missing array throws, and the header is not filled.
                if (output.getJSONArray("business_hours").length() > 0) {
                    JSONObject jsonObject = (JSONObject) output.getJSONArray("business_hours").get(0);
                    hour_from = jsonObject.optString("hour_from", "");
                    hour_to = jsonObject.optString("hour_to", "");
                }
                String latitude = output.optString("latitude", "");
                String longitude = output.optString("longitude", "");
                String location = output.optString("location", "");
                String logoShopping = output.optString("logo", "");
                String promoLinkAndroid = output.optString("appPromoLinkAndroid", "");
                String promoLinkGooglePlay = output.optString("appPromoLinkGooglePlay", "");

                // A JSON null comes back from optString as the text "null", so it is turned into
                // "" here; otherwise it would count as a link.
                promoLinkAndroid = promoLinkAndroid.equals("null") ? "" : promoLinkAndroid;
                promoLinkGooglePlay = promoLinkGooglePlay.equals("null") ? "" : promoLinkGooglePlay;

                info = new ShoppingInfo(weather, weather_icon, hour_from, hour_to, latitude, longitude, location, logoShopping, promoLinkAndroid, promoLinkGooglePlay);
                // Keeps the static shopping's logo in step with the latest reply.
                this.shopping.setLogo(info.getLogo());
                this.populateShoppingInfo(info);
            }
        } catch (
                JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void processFinish(JSONArray listJson, String nameService) {

    }


    /**
     * Puts the logo into the global Constants.SHOPPING and downloads it into logoImage. The promo
     * links are copied only when the Android link is non-empty, so a reply without one keeps the
     * earlier links.
     */
    private void populateShoppingInfo(ShoppingInfo info) {
        Constants.SHOPPING.setLogo(info.getLogo());
        new DownloadImageTask(logoImage).execute(info.getLogo());

        if (info.appPromoLinkAndroid != null && !info.appPromoLinkAndroid.isEmpty()) {
            Constants.SHOPPING.setAppPromoLinkAndroid(info.appPromoLinkAndroid);
            Constants.SHOPPING.setAppPromoLinkGooglePlay(info.appPromoLinkGooglePlay);
        }


        // The hours arrive as date-time text, and only the hour is kept. A time part of 09:00:00
        // for opening and 22:00:00 for closing shows "09h às 22h". The day label uses today's
        // abbreviated weekday in the default locale.
        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");
        try {
            String hourFrom = hourFormat.format(currentFormat.parse(info.getInitialBusinessTime()));
            String hourTo = hourFormat.format(currentFormat.parse(info.getFinalBusinessTime()));
            String day = dayFormat.format(new Date());
            mTvOpenDay.setText("Aberto Hoje (" + day + ")");
            mTvOpenHour.setText(hourFrom + "h às " + hourTo + "h");
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
            mTvOpenDay.setText("Fechado Hoje");
        }
    }


    /**
     * Shows the given tickets, or the empty-state message for the current mode. On an empty list
     * it returns early and leaves the current adapter in place, which clearList has already
     * emptied. In segment mode the show-all entry is shown only when there is data.
     */
    private void populateTicketsList(List<Ticket> list) {
        if (mTicketFilteredList != null) {
            mTicketFilteredList.clear();
        }

        changeStateButton();
        if (IS_TICKETS) {
            if (list.isEmpty()) {
                mNoTickets.setVisibility(View.VISIBLE);
                mNoTickets.setText(getString(R.string.no_data_tickets));
                rlShowAll.setVisibility(View.GONE);
                return;
            }
            mNoTickets.setVisibility(View.GONE);
            rlShowAll.setVisibility(View.VISIBLE);
        } else {
            if (list.isEmpty()) {
                mNoTickets.setVisibility(View.VISIBLE);
                mNoTickets.setText(getString(R.string.no_data_my_tickets));
                return;
            }
            mNoTickets.setVisibility(View.GONE);
        }

        // Stops the shared countdown work before a new adapter starts its own.
        TimeDiff.interrupt();

        mTicketFilteredList.addAll(list);
        // The old adapter's timer is stopped before it is replaced, so only the attached adapter
        // keeps updating.
        mAdapter.stopUpdateTimer();
        mAdapter = new TicketAdapter(MyApplication.getAppContext(), mTicketFilteredList, getActivity());
        mSegmentListView.setAdapter(mAdapter);
        // The adapter was just built from this same list, and setFilter applies it once more.
        this.mAdapter.setFilter(mTicketFilteredList);
    }


    /**
     * Swaps the two tab icons to match IS_TICKETS, publishes the mode through Constants.IS_TICKET,
     * and stops the shared countdown work.
     */
    private void changeStateButton() {
        if (IS_TICKETS) {
            mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon_off);
            mImgTickets.setImageResource(R.drawable.ic_logo_icon);
        } else {
            mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon);
            mImgTickets.setImageResource(R.drawable.ic_logo_icon_off);
        }


        Constants.IS_TICKET = IS_TICKETS;
        TimeDiff.interrupt();
    }

    /**
     * Empties both adapters. Both must already exist, and onResume creates them.
     */
    private void clearList() {
        mAdapter.setFilter(new ArrayList<Ticket>());
        segmentAdapter.setFilter(new ArrayList<Segment>());
    }

    /**
     * Loads the user's picture from a URL and shows it cropped round. The placeholder bitmap is
     * decoded when the task is constructed, so a download that fails with an IOException still
     * leaves an image to show.
     */
    private class LoadProfileImage extends AsyncTask<String, Void, Void> {

        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile);

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            try {
                // Picasso's get() downloads synchronously, which is allowed here because this runs
                // on the background thread.
                this.imageBitmap = Picasso.with(getContext()).load(url).get();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the download, so the rounded bitmap can be set on the
            // view directly.
            if (this.imageBitmap != null) {
                mImageProfile.setImageBitmap(CompomentUtil.getRoundedShape(this.imageBitmap));
            }
        }
    }

    /**
     * Plain holder for the fields read from the home reply, built once in processFinish and passed
     * to populateShoppingInfo.
     */
    private class ShoppingInfo {

        protected String weather;
        protected String weatherIcon;
        /**
         * Holds the raw hour_from date-time text; populateShoppingInfo keeps only its hour.
         */
        protected String initialBusinessTime;
        protected String finalBusinessTime;
        protected String latitude;
        protected String longitude;
        protected String location;
        protected String logo;
        protected String appPromoLinkAndroid;
        protected String appPromoLinkGooglePlay;

        /**
         * shoppingLogo is stored as logo; each other argument goes to the field of the same name.
         */
        public ShoppingInfo(String weather, String weatherIcon, String initialBusinessTime, String finalBusinessTime,
                            String latitude, String longitude, String location, String shoppingLogo, String appPromoLinkAndroid,
                            String appPromoLinkGooglePlay) {
            this.weather = weather;
            this.weatherIcon = weatherIcon;
            this.initialBusinessTime = initialBusinessTime;
            this.finalBusinessTime = finalBusinessTime;
            this.latitude = latitude;
            this.longitude = longitude;
            this.location = location;
            this.logo = shoppingLogo;
            this.appPromoLinkAndroid = appPromoLinkAndroid;
            this.appPromoLinkGooglePlay = appPromoLinkGooglePlay;
        }

        public String getWeather() {
            return weather;
        }

        public void setWeather(String weather) {
            this.weather = weather;
        }

        public String getWeatherIcon() {
            return weatherIcon;
        }

        public void setWeatherIcon(String weatherIcon) {
            this.weatherIcon = weatherIcon;
        }

        public String getInitialBusinessTime() {
            return initialBusinessTime;
        }

        public void setInitialBusinessTime(String initialBusinessTime) {
            this.initialBusinessTime = initialBusinessTime;
        }

        public String getFinalBusinessTime() {
            return finalBusinessTime;
        }

        public void setFinalBusinessTime(String finalBusinessTime) {
            this.finalBusinessTime = finalBusinessTime;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public String getAppPromoLinkAndroid() {
            return appPromoLinkAndroid;
        }

        public void setAppPromoLinkAndroid(String appPromoLinkAndroid) {
            this.appPromoLinkAndroid = appPromoLinkAndroid;
        }

        public String getAppPromoLinkGooglePlay() {
            return appPromoLinkGooglePlay;
        }

        public void setAppPromoLinkGooglePlay(String appPromoLinkGooglePlay) {
            this.appPromoLinkGooglePlay = appPromoLinkGooglePlay;
        }
    }
}
