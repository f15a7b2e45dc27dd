/*
 * Runs the home screen of one shopping centre. It loads the centre's home data (logo, opening
 * hours, app links), a list of promotion tickets or of the user's own coupons, and a license-term
 * check. Every request goes through one VolleyConnection, and each answer comes back to
 * processFinish, which tells them apart by a tag string. onCreateView wires the views and fires
 * the first requests, and onResume builds the ticket adapter and fetches the list chosen by the
 * static IS_TICKETS flag. The two tab buttons flip that flag and fetch again, while a Firebase
 * listener set up in the constructor fills linkAppShopping for the promo button. State is shared
 * through static fields and the global Constants, so values outlive a single instance of the
 * fragment.
 */
package am4.almeidajr.fragment;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.LicenseTermActivity;
import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.ShoppingSelectActivity;
import am4.almeidajr.TicketDetailActivity;
import am4.almeidajr.adapter.TextAdapter;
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
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.MeasurementApp;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.SingleShotLocationProvider;
import am4.almeidajr.util.TimeDiff;
import am4.almeidajr.util.VersionCodeStore;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.Button;
import am4.danh32.fontify.TextView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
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

public class HomeShoppingFragmentBackup extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnTaskCompleted {

    private static final String TAG = HomeShoppingFragmentBackup.class.getSimpleName();
    private Context mContext;
    private LinearLayout mBtnShoppings;
    private VolleyConnection mConnection;
    private ConstraintLayout mViewHeader;
    private TextView mTvOpenDay;
    private TextView mTvGreating;
    private TextView mLabelSegmentID;
    private TextView mTvSegmentFilter;
    private TextView mTvPromoName;
    private TextView mTvPromoSlogan;
    private View mViewFilter;
    private ImageView mImageProfile;
    private ImageView mImgTickets;
    private ImageView mImgMyTickets;
    private TicketAdapter mAdapter;
    private List<Ticket> mTicketList;
    /**
     * The list the current TicketAdapter was built on. Each reload swaps in a new empty ArrayList
     * before the request. When the response arrives, populateTicketsList fills whichever list the
     * field holds at that moment and builds a fresh adapter on it.
     */
    private List<Ticket> mTicketFilteredList;
    private TextView mNoTickets;
    private RecyclerView mTicketsListView;
    /**
     * mSegmentsList and mSegmentsListID are parallel: dialog row i shows mSegmentsList[i] and
     * filters by mSegmentsListID[i]. Position 0 is always the "all" row with an empty id, so
     * picking it clears the segment filter.
     */
    private List<String> mSegmentsList;
    private List<String> mSegmentsListID;
    /**
     * Loading dialog. Each call that starts a request assigns a new dialog here, and processFinish
     * dismisses whichever dialog the field holds when a response arrives.
     */
    private Progress progress;
    private User user;
    private ImageView logoImage;

    //Businnes Dados aki
    private TextView weekday;
    private ImageView weatherIcon;
    private TextView weatherInfo;
    private TextView businessHourInfo;
    private TextView shoppingLocation;
    private TextView txtName;
    private View btnSorteioNatal;
    private TextView bottonSorteioPromo;


    /**
     * Static, so the value is shared by every instance of this fragment; onCreateView resets it to
     * 1.
     */
    private static int COUNT_PAGE = 1;
    /**
     * Promotion id taken from the launching intent. processFinish opens the matching promotion
     * once and then sets this to null, so later reloads don't open it again.
     */
    private String redirect;
    /**
     * Static, so a relaunch whose intent has no "extras" keeps the shopping of an earlier
     * instance. Every request URL reads shopping.getId(), so the field must be set before
     * onCreateView's first request.
     */
    private static Shopping shopping;
    private Button btnPromotion, btnPage;
    /**
     * true means the promotions tab and false the user's coupons tab. It is public and static, so
     * it keeps its value across instances; onResume reads it to choose which list to fetch, and
     * changeStateButton copies it into Constants.IS_TICKET.
     */
    public static boolean IS_TICKETS = true;

    /**
     * Holds the dy of the most recent onScrolled call; static, so it is shared across instances.
     */
    static int y;

    // Data Firebase
    private LinkAppShopping linkAppShopping;
    private DatabaseReference mDatabase;
    /**
     * Kept together with mDatabase so onDestroy can remove exactly this listener.
     */
    private ValueEventListener linkListener;

    /**
     * Builds the view, looks up the widgets and starts the first requests: button styling, home
     * data (tag null) and the license check. It then requests a one-shot location fix, adds the
     * collapsing-header scroll listener and registers the push token. The ticket list is not
     * fetched here; onResume does that once the adapter exists. shopping must be non-null by the
     * first connWs call, either from the intent's "extras" or from an earlier instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_shopping, container, false);
        mContext = getActivity().getBaseContext();

        COUNT_PAGE = 1; // Para o Scroll

        // The task's mContext field is assigned before execute(), so it is in place when the task
        // starts.
        VersionCodeStore versionCodeStore = new VersionCodeStore();
        versionCodeStore.mContext = this.getContext();
        versionCodeStore.execute();

        // Null when the launching intent carries no "redirect" extra, in which case no promotion
        // is opened automatically.
        redirect = (String) getActivity().getIntent().getSerializableExtra("redirect");
        mConnection = new VolleyConnection(getActivity());
        mConnection.delegate = this;
        user = new DataManager(getActivity()).getUser();
        Shopping sh = (Shopping) getActivity().getIntent().getSerializableExtra("extras");

        // Only a non-null extra replaces the static shopping, so the previous value survives a
        // launch without "extras".
        if (sh != null)
          shopping = sh;

        logoImage = rootView.findViewById(R.id.txt_home_shopping_name);
        logoImage.setOnClickListener(this);

        // Informações do botão de sorteio (texto e cores)
        mConnection.connWs(String.format("https://api.example/api/button/info", shopping.getId()),Request.Method.POST,null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"bottonSorteioPromo");
        
        // Target of the "bottonSorteioPromo" response; processFinish sets its text, text colour
        // and background colour from the server.
        bottonSorteioPromo = rootView.findViewById(R.id.botton_sorteio_promo);

        mNoTickets = rootView.findViewById(R.id.no_tickets);
        rootView.findViewById(R.id.btn_ticket).setOnClickListener(this);
        rootView.findViewById(R.id.btn_my_ticket).setOnClickListener(this);
        mImgTickets = rootView.findViewById(R.id.img_tickets);
        mImgMyTickets = rootView.findViewById(R.id.img_my_tickets);
        mTvOpenDay = rootView.findViewById(R.id.tv_day_open);
        txtName = rootView.findViewById(R.id.txt_name_user);
        mTvGreating = rootView.findViewById(R.id.tv_greating);
        mTvSegmentFilter = rootView.findViewById(R.id.tv_segment);
        mTvPromoName = rootView.findViewById(R.id.txt_name_promo);
        mTvPromoSlogan = rootView.findViewById(R.id.txt_name_slogan);
        mViewHeader = rootView.findViewById(R.id.view_header);
        btnSorteioNatal = rootView.findViewById(R.id.btn_sorteio_natal);
        // Opening the segment filter first fetches the segment list. The dialog is built only when
        // the "segments" response reaches processFinish, which also dismisses the progress dialog
        // shown here.
        mTvSegmentFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);
                mConnection.connWs(String.format("https://api.example/api/promotionsegment/%s", shopping.getId()),Request.Method.GET,null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"segments");
            }
        });

        // The shopping id picks both the Firebase field holding the remote link and the fallback
        // target. Ids 1 to 6 are handled and any other id does nothing. Example: id 6 before the
        // Firebase snapshot arrives calls OpenActionButton(null, fallback URL); the fallback
        // starts with "http", so a view intent opens it. For id 1 the fallback is a package name,
        // so callApp launches that app or its store page.
        btnSorteioNatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (shopping.getId()){

                    case 1:
                        OpenActionButton(linkAppShopping !=null?linkAppShopping.continente:null,"com.example.promo.app");
                        break;

                    case 6:
                         OpenActionButton(linkAppShopping!=null?linkAppShopping.nacoes:null,"https://webapp-six.example");
                        break;

                    case 4:
                         OpenActionButton(linkAppShopping!=null?linkAppShopping.neumarkt:null,"https://webapp-four.example");
                        break;

                    case 2:
                         OpenActionButton(linkAppShopping!=null?linkAppShopping.garten:null,"https://webapp-two.example");
                        break;

                    case 5:
                         OpenActionButton(linkAppShopping!=null?linkAppShopping.norte:null,"https://webapp-five.example");
                        break;

                    case 3:
                         OpenActionButton(linkAppShopping!=null?linkAppShopping.balneario:null,"https://webapp-three.example");
                        break;

                }

            }
        });

        mBtnShoppings = rootView.findViewById(R.id.btn_shoppings);
        mBtnShoppings.setOnClickListener(this);
        mViewFilter = rootView.findViewById(R.id.view_filter);
        mLabelSegmentID = rootView.findViewById(R.id.label_segment_id);
        // Starts as an empty list; onResume builds the first adapter on it.
        mTicketFilteredList = new ArrayList<>();
        mTicketsListView = rootView.findViewById(R.id.lv_tickets);
        mTicketsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mImageProfile = rootView.findViewById(R.id.img_profile);
        // Loads the user's photo off the main thread; the bundled placeholder stays if the
        // download fails.
        new LoadProfileImage().execute(user.getUrl_image());
        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);
        // Every request sends Constants.TOKEN_USER when it is set and the guest token otherwise.
        // This home request has a null tag, so its answer reaches the final else branch of
        // processFinish, which reads the hours, logo and app links.
        mConnection.connWs(String.format("https://api.example/api/shopping/%s/home", shopping.getId()), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,null);
        // Tag "LICENSE": processFinish opens LicenseTermActivity when the answer's contrato_aceito
        // is "n".
        mConnection.connWs(String.format("https://api.example/api/customer/checkContract/%s/%s", user.getId(),Constants.LICENSE_TERM_ID), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"LICENSE");

        // Calculate distance from coordinate
        final Location mLocation = new Location("");
        // On each fix the coordinates are copied into mLocation and getDistance measures the
        // distance to a fixed end point; the callback returns that end point.
        SingleShotLocationProvider.requestSingleUpdate(getContext(),
                new SingleShotLocationProvider.LocationCallback() {
                    @Override
                    public Location onNewLocationAvailable(SingleShotLocationProvider.GPSCoordinates location) {
                        mLocation.setLatitude(location.latitude);
                        mLocation.setLongitude(location.longitude);
                        Location endPoint = new Location("");
                        endPoint.setLatitude(-26.920779);
                        endPoint.setLongitude(-49.070063);
                        getDistance(mLocation, endPoint);
                        Log.d(TAG, String.format("my location is %s : %s", location.latitude, location.longitude));
                        return endPoint;
                    }
                });

        // Scroll View
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // These values are dp × density, rounded. At density 2.0, 140 dp
        // becomes 280 px and 80 dp becomes 160 px.
        final int headerStartHeightPx = (int) (140 * scale + 0.5f);
        final int headerFinalHeightPx = (int) (80 * scale + 0.5f);
        // The header changes only when the scroll state changes, not on every scrolled pixel. If
        // the first visible row is position 0, the header returns to the start height and shows
        // the profile photo, name, shopping switcher and opening hours. Otherwise it shrinks to
        // the final height and those four views are hidden. Example: scrolling until row 3 sits at
        // the top gives an 80 dp header.
        mTicketsListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // For an empty list findFirstVisibleItemPosition returns RecyclerView.NO_POSITION
                // (-1), which takes the collapsed branch.
                if(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0){
                    ViewGroup.LayoutParams params = mViewHeader.getLayoutParams();
                    params.height = headerStartHeightPx;
                    mViewHeader.setLayoutParams(params);
                    mImageProfile.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);
                    mBtnShoppings.setVisibility(View.VISIBLE);
                    mTvOpenDay.setVisibility(View.VISIBLE);

                }else{
                    ViewGroup.LayoutParams params = mViewHeader.getLayoutParams();
                    params.height = headerFinalHeightPx;
                    mViewHeader.setLayoutParams(params);
                    mImageProfile.setVisibility(View.GONE);
                    txtName.setVisibility(View.GONE);
                    mBtnShoppings.setVisibility(View.GONE);
                    mTvOpenDay.setVisibility(View.GONE);

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                y = dy;

            }
        });

        // Push token notification
        FCMAppUpdateTokenServer.pushTokenSave(mConnection, String.valueOf(user.getId()), String.valueOf(user.getShopping().getId()));
        return rootView;
    }

    public void callApp(Context context, String pkgName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            context.startActivity(intent);
        }
    }


    /**
     * Straight-line distance via Location.distanceTo, in metres. Up to and including 1000 m it is
     * shown as whole metres, and above that as whole kilometres, truncated rather than rounded.
     * Example: 999.9 gives "999 m", 1000.0 gives "1000 m" and 1999.0 gives "1 Km". Only the
     * coordinates of the inputs are copied, so the providers of the passed Locations do not
     * matter.
     */
    public String getDistance(Location userLocation, Location endPoint) {
        Location location1 = new Location("One");
        location1.setLatitude(userLocation.getLatitude());
        location1.setLongitude(userLocation.getLongitude());
        Location location2 = new Location("Two");
        location2.setLatitude(endPoint.getLatitude());
        location2.setLongitude(endPoint.getLongitude());
        float landDistance = location1.distanceTo(location2);
        String unit = "m";
        String finalDistance =  ((int)landDistance) + " " + unit;
        if (landDistance > 1000)
        {
            finalDistance = ((int)(landDistance/1000)) + " " + "Km";
        }
        return finalDistance;
    }

    /**
     * Runs on every return to the screen. It reloads the stored user, resets the header texts,
     * rebuilds the adapter on an empty list and fetches either the promotions (IS_TICKETS true,
     * with the saved segment filter) or the user's coupons. Because IS_TICKETS and
     * Constants.FILTER_SEGMENT are static, the tab and filter chosen last are the ones reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        user = new DataManager(getActivity()).getUser();
        int shopping_id = user.getShopping().getId();
        txtName.setText(user == null ? "Visitante" : "Olá "+user.getName());
        mTvPromoName.setText("Bem-vindo ao");
        mTvPromoSlogan.setText("SHOPPromo");
        mTvGreating.setText("Um shopping de promoções no celular para você aproveitar.");
        // The adapter is bound to the old list, and then the field points to a new one. clearList
        // empties what the adapter shows until populateTicketsList rebinds to the new list. Each
        // adapter the screen discards stops its countdown timer.
        if (mAdapter != null) mAdapter.stopUpdateTimer();
        mAdapter =  new TicketAdapter(MyApplication.getAppContext(), mTicketFilteredList, getActivity());
        mTicketsListView.setAdapter(mAdapter);
        mTicketFilteredList = new ArrayList<>();
        clearList();
        // Records measurement event "2" for this user and the user's shopping; event "3" is sent
        // before a promotions fetch and "5" before a coupons fetch.
        MeasurementApp.measure(mConnection, String.valueOf(user.getId()), "2" ,  shopping_id, null);
        if(IS_TICKETS)
        {
            String url_promotion = "";
            // A saved segment id becomes one more path segment. Example: FILTER_SEGMENT "7" and
            // shopping id 4 give .../promotionlist/4/7, and with no filter the URL ends in /4.
            // String.format ignores the trailing user-id argument because the pattern holds a
            // single %s.
            if (!Constants.FILTER_SEGMENT.equals(""))
            {
                url_promotion = "https://api.example/api/promotionlist/%s".concat("/".concat(Constants.FILTER_SEGMENT));
            } else {
                url_promotion = "https://api.example/api/promotionlist/%s";
            }
            MeasurementApp.measure(mConnection, String.valueOf(user.getId()), "3" , user.getShopping().getId(), null);
            mConnection.connWs(String.format(url_promotion, String.valueOf(shopping.getId()), String.valueOf(user.getId())), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"promotions");
        }
        else
        {
            MeasurementApp.measure(mConnection, String.valueOf(user.getId()), "5" , shopping_id, null);
            // Coupons are per user, so this URL carries both the shopping id and the user id.
            mConnection.connWs(String.format("https://api.example/api/mycoupons/%s/%s", shopping.getId(), user.getId()), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"mycoupons");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener added in the constructor holds this fragment.
        mDatabase.removeEventListener(linkListener);
        if (mAdapter != null) mAdapter.stopUpdateTimer();
    }

    /**
     * Handles the two tab buttons and the shopping switcher. A tab click shows the loading dialog,
     * logs a measurement event, sets IS_TICKETS, swaps in a new empty list, updates the tab icons,
     * clears the visible rows and requests the matching list. The response then refills the list
     * in processFinish.
     */
    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        extras.putSerializable("extras", shopping);
        user = new DataManager(getActivity()).getUser();
        int shopping_id = user.getShopping().getId();

        if(v.getId() == R.id.btn_ticket) {
            progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);
            progress.show();
            MeasurementApp.measure(mConnection, String.valueOf(user.getId()), "3" , shopping_id, null);
            IS_TICKETS = true;
            mTicketFilteredList = new ArrayList<>();
            changeStateButton();
            clearList();
            String url_promotion = "";
            // The promotions URL is built the same way as in onResume, so the saved segment filter
            // applies on this path too.
            if (!Constants.FILTER_SEGMENT.equals(""))
            {
                url_promotion = "https://api.example/api/promotionlist/%s".concat("/".concat(Constants.FILTER_SEGMENT));
            } else {
                url_promotion = "https://api.example/api/promotionlist/%s";
            }
            mConnection.connWs(String.format(url_promotion, String.valueOf(shopping.getId()), String.valueOf(user.getId())), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"promotions");
        }

        else if(v.getId() == R.id.btn_my_ticket) {
            progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);
            progress.show();
            MeasurementApp.measure(mConnection, String.valueOf(user.getId()), "5" , shopping_id, null);
            IS_TICKETS = false;
            mTicketFilteredList = new ArrayList<>();
            changeStateButton();
            clearList();
            mConnection.connWs(String.format("https://api.example/api/mycoupons/%s/%s", shopping.getId(), user.getId()), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"mycoupons");
        }

        else if(v.getId() == R.id.btn_shoppings) {
            Intent intent = new Intent(mContext, ShoppingSelectActivity.class);
            intent.putExtra("extras", user);
            intent.putExtra("isEditing", true);
            Constants.CHANGE_SHOPPING = true;
            startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Chooses the target in two steps. The remote appLink wins only when the Firebase data has
     * loaded and appLink is non-empty; otherwise storeLink is used. Either link opens as a view
     * intent when it starts with "http", and anything else is treated as a package name for
     * callApp. Any exception, such as no activity for the intent, ends in a short error toast
     * instead of a crash.
     */
    public void OpenActionButton(String appLink, String storeLink) {

        try {
            if (linkAppShopping != null && appLink != null && !appLink.isEmpty()) {
                if (appLink.startsWith("http")) {
                    Uri uri = Uri.parse(appLink);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    return;
                }
                callApp(getContext(), appLink);
            } else {
                if (storeLink.startsWith("http")) {
                    Uri uri = Uri.parse(storeLink);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    callApp(getContext(), storeLink);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Um erro ocorreu, tente novamente mais tarde", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Replaces whatever sits in R.id.container with the given fragment and tag, sliding it in from
     * the left. The transaction is not added to the back stack, so Back does not bring the
     * previous fragment back.
     */
    public void nextFragment(Fragment fragment, String tag){
        getActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right)
                .replace(R.id.container, fragment, tag)
                .commit();
    }

    /**
     * Rows are Featured items. Type "Sale" opens the offer screen and any other type opens the
     * news screen, both with the item id as "id".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Featured item = (Featured)parent.getItemAtPosition(position);
        // Handle item click
        Intent mIntent = item.getType().equals("Sale") ? new Intent(getActivity(), InternalActivityOffer.class).putExtra("id",item.getId()) : new Intent(getActivity(), InternalActivityNews.class).putExtra("id",item.getId());
        startActivity(mIntent);
    }

    /**
     * Single callback for every VolleyConnection request, told apart by tag. An HTTP 403 code
     * signs the user out through HomeActivity and stops. Any other "error" or "code" shows an
     * alert, but parsing still runs, and a missing array then raises a JSONException that is only
     * logged. A null or unrecognised tag is read as the shopping home data.
     */
    @Override
    public void processFinish(JSONObject output, String tag) {
        progress.dismiss();
        if(output.has("error") || output.has("code")) {
            if (output.optInt("code") == HttpURLConnection.HTTP_FORBIDDEN) {
                HomeActivity homeActivity = (HomeActivity) getActivity();
                if(homeActivity != null) {
                    homeActivity.singOutUser();
                }
                return;
            }
            Alert.show(getActivity(), false, getString(R.string.erro_ws_not_found), 3000);
        }
        try {
            if(tag != null && tag.equals("promotions")) {
                JSONArray jArray = output.getJSONArray("promotions");
                mTicketList = new ArrayList<>();
                // ticketDeepLink starts empty, so a null promotion id after the loop means no
                // ticket matched redirect. If several tickets match, the last one wins.
                Ticket ticketDeepLink = new Ticket();
                for (int i = 0; i < jArray.length(); i++) {
                    Ticket ticket = new Gson().fromJson(jArray.get(i).toString(),Ticket.class);
                    ticket.setUserID(String.valueOf(user.getId()));
                    mTicketList.add(ticket);
                    if (redirect != null && ticket.getPromotion_id().toString().equals(redirect)) {
                        ticketDeepLink = ticket;
                    }
                }
                populateTicketsList(mTicketList);
                // The list is shown first; then the matching promotion opens in
                // TicketDetailActivity and redirect is cleared. Example: with redirect "42", a
                // ticket whose promotion_id prints as 42 opens once and not on later reloads.
                if(ticketDeepLink.getPromotion_id() != null) {
                    showPromo(ticketDeepLink);
                    redirect = null;
                }
            }
            else if(tag != null && tag.equals("mycoupons")) {
                JSONArray jArray = output.getJSONArray("mycoupons");
                mTicketList = new ArrayList<>();
                for (int i = 0; i < jArray.length(); i++) {
                    Ticket ticket = new Gson().fromJson(jArray.get(i).toString(),Ticket.class);
                    ticket.setUserID(String.valueOf(user.getId()));
                    mTicketList.add(ticket);
                }
                populateTicketsList(mTicketList);
            }
            else if(tag != null && tag.equals("LICENSE")) {
                // getString throws JSONException when the key is missing, and the outer catch logs
                // it. Only the exact value "n" opens the license screen.
                String contrato = output.getString("contrato_aceito");
                if(contrato != null && contrato.equals("n")) {
                    startActivity(new Intent(mContext, LicenseTermActivity.class));
                }
            } else if (tag != null && tag.equals("segments")) {
                // Builds the segment chooser as a cancellable dialog with no title. It lists "all"
                // first, then each segment's name from the response.
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                LayoutInflater inflater = this.getActivity().getLayoutInflater();
                View convertView = inflater.inflate(R.layout.dialog_dropdown_layout, null);
                ListView mListView = convertView.findViewById(R.id.list_item);
                mSegmentsList = new ArrayList<>();
                mSegmentsListID = new ArrayList<>();
                mSegmentsList.add(getString(R.string.filter_by_all));
                mSegmentsListID.add("");
                JSONArray jArray = output.getJSONArray("segments");
                for (int i = 0; i < jArray.length(); i++) {
                    Segment segment = new Gson().fromJson(jArray.get(i).toString(),Segment.class);
                    mSegmentsList.add(segment.getName());
                    mSegmentsListID.add(segment.getId());
                }

                TextAdapter adapter = new TextAdapter(getActivity(), mSegmentsList);

                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Picking a segment writes its name to the filter label and its id to
                    // mLabelSegmentID, replaces the adapter with one on a new empty list, and
                    // fetches again. On the promotions tab the id is saved to
                    // Constants.FILTER_SEGMENT ("" for "all"), so onResume and the tab button keep
                    // using it. On the coupons tab the coupon list is simply reloaded without a
                    // segment. Example: a segment with id "7" sets FILTER_SEGMENT to "7" and
                    // requests .../promotionlist/<shopping id>/7.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String segmentName = (String) parent.getItemAtPosition(position);
                        String segmentId = mSegmentsListID.get(position);
                        mTvSegmentFilter.setText(segmentName);
                        mLabelSegmentID.setText(segmentId);

                        mTicketFilteredList = new ArrayList<>();
                        mAdapter.stopUpdateTimer();
                        mAdapter =  new TicketAdapter(MyApplication.getAppContext(), mTicketFilteredList, getActivity());
                        mTicketsListView.setAdapter(mAdapter);
                        mAdapter.setFilter(mTicketFilteredList);

                        if (IS_TICKETS) {
                            String url_promotion = "https://api.example/api/promotionlist/%s";
                            if (!mLabelSegmentID.getText().toString().equals(""))
                            {
                                Constants.FILTER_SEGMENT = mLabelSegmentID.getText().toString();
                                url_promotion = "https://api.example/api/promotionlist/%s".concat("/".concat(mLabelSegmentID.getText().toString()));
                            } else {
                                Constants.FILTER_SEGMENT = "";
                            }
                            mConnection.connWs(String.format(url_promotion, String.valueOf(shopping.getId())), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"promotions");
                        }
                        else
                        {
                            mConnection.connWs(String.format("https://api.example/api/mycoupons/%s/%s", shopping.getId(), user.getId()), Request.Method.GET, null,Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST,"mycoupons");
                        }

                        dialog.dismiss();
                    }
                });

                dialog.setContentView(convertView);
                dialog.show();
            }
            else if(tag != null && tag.equals("bottonSorteioPromo")){
                // Gson maps the whole response to ButtonSorteioPromo. Color.parseColor accepts
                // forms such as "#RRGGBB" and "#AARRGGBB". A bad colour, a null field or a
                // background that is not a GradientDrawable throws and is swallowed, and whatever
                // was set before the failing call stays in place.
                try {
                    ButtonSorteioPromo data = new Gson().fromJson(output.toString(),ButtonSorteioPromo.class);
                    bottonSorteioPromo.setText(data.getText());
                    bottonSorteioPromo.setTextColor(Color.parseColor(data.getColor()));
                    ((GradientDrawable)bottonSorteioPromo.getBackground()).setColor(Color.parseColor(data.getBackground()));
                }catch (Exception e){}
            }
            else {
                // Shopping Classe Informação
                String weatherData = output.optString("weather", "");
                // optString with a default gives "" when a key is absent, so these fields never
                // hold null.
                String weatherIconData = output.optString("weather_icon", "");
                String initialHour = "";
                String finalHour = "";

                // Hours come only from the first business_hours entry. An empty array leaves both
                // values as "", which then fails to parse and shows "Fechado hoje". A missing
                // business_hours key throws JSONException, and nothing on screen is updated.
                if (output.getJSONArray("business_hours").length() > 0) {
                    JSONObject businessHours = (JSONObject) output.getJSONArray("business_hours").get(0);
                    initialHour = businessHours.optString("hour_from", "");
                    finalHour = businessHours.optString("hour_to", "");
                }
                String latitudeData = output.optString("latitude", "");
                String longitudeData = output.optString("longitude", "");
                String locationData = output.optString("location", "");
                String logoData = output.optString("logo", "");
                String appLinkAndroid = output.optString("appPromoLinkAndroid", "");
                String appLinkGooglePlay = output.optString("appPromoLinkGooglePlay", "");

                //Garantir que a url não entrem como null string
                appLinkAndroid  = appLinkAndroid.equals("null") ? "" : appLinkAndroid;
                appLinkGooglePlay  = appLinkGooglePlay.equals("null") ? "" : appLinkGooglePlay;

                // The ShoppingInfo constructor takes ten plain strings, so the argument order must
                // match it; a swap would still compile and silently mix the fields.
                ShoppingInfo shoppingInfo = new ShoppingInfo(weatherData, weatherIconData, initialHour, finalHour, latitudeData, longitudeData, locationData, logoData,appLinkAndroid,appLinkGooglePlay);
                populateShoppingInfo(shoppingInfo);
            }
        } catch (JSONException ex) {
            Log.e(TAG, ex.getMessage());
        }

        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * JSONArray responses are not handled on this screen.
     */
    @Override
    public void processFinish(JSONArray output, String tag) {
    }

    /**
     * Opens the detail screen for one ticket and passes the current tab mode from
     * Constants.IS_TICKET, which changeStateButton keeps equal to IS_TICKETS.
     */
    private void showPromo(Ticket ticket)
    {
        Intent intent = new Intent(getContext(), TicketDetailActivity.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("istickets", Constants.IS_TICKET);
        getContext().startActivity(intent);
    }

    /**
     * Shares the logo URL through Constants.SHOPPING and shows it with Picasso. The promo app
     * links are copied into Constants.SHOPPING only when the Android link is non-empty, and the
     * store link then goes along even if it is empty. Opening hours are parsed from
     * yyyy-MM-dd'T'HH:mm:ss values and only the hour is shown, next to today's weekday abbreviated
     * in the device locale. A value that fails to parse, "" included, shows "Fechado hoje".
     */
    private void populateShoppingInfo(ShoppingInfo shoppingInfo){
        Constants.SHOPPING.setLogo(shoppingInfo.getLogo());

        MyApplication.mPicasso
                .load(shoppingInfo.getLogo())
                .into(logoImage);

        // Load Url to Promotions with out url!
        if(shoppingInfo.appPromoLinkAndroid != null){
            if(!shoppingInfo.appPromoLinkAndroid.isEmpty()){
                Constants.SHOPPING.setAppPromoLinkAndroid(shoppingInfo.appPromoLinkAndroid);
                Constants.SHOPPING.setAppPromoLinkGooglePlay(shoppingInfo.appPromoLinkGooglePlay);
            }
        }



        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat hora = new SimpleDateFormat("HH");
        SimpleDateFormat semana = new SimpleDateFormat("EEE");
        try {
            // Example: hour_from ending in T10:00:00 and hour_to ending in T22:00:00 give "Aberto
            // hoje (<weekday>) 10h às 22h".
            String initialBusinessTime = hora.format(format.parse(shoppingInfo.initialBusinessTime));
            String finalBusinessTime = hora.format(format.parse(shoppingInfo.finalBusinessTime));
            String diaDaSemana = semana.format(new Date());
            mTvOpenDay.setText(String.format("Aberto hoje (%s) %sh às %sh", diaDaSemana, initialBusinessTime, finalBusinessTime));
        } catch (ParseException ex) {
            Log.e(TAG, ex.getMessage());
            mTvOpenDay.setText("Fechado hoje");
        }
    }

    /**
     * Relies on the mAdapter created in onResume. It clears the list the field holds, updates the
     * tab icons, and on an empty result shows the tab's "no data" text and returns without
     * touching the adapter. Otherwise it interrupts TimeDiff, copies the tickets into the list,
     * stops the old adapter's timer and binds a new adapter to that list.
     */
    private void populateTicketsList(List<Ticket> tickets){
        if(mTicketFilteredList != null) {
            mTicketFilteredList.clear();
        }
        changeStateButton();
        if(IS_TICKETS){
            if(tickets.isEmpty()){
                mNoTickets.setVisibility(View.VISIBLE);
                mNoTickets.setText(getString(R.string.no_data_tickets));
                return;
            }
            else{
                mNoTickets.setVisibility(View.GONE);
            }
        }
        else {
            if(tickets.isEmpty()){
                mNoTickets.setVisibility(View.VISIBLE);
                mNoTickets.setText(getString(R.string.no_data_my_tickets));
                return;
            }
            else{
                mNoTickets.setVisibility(View.GONE);
            }
        }
        TimeDiff.interrupt();
        mTicketFilteredList.addAll(tickets);
        mAdapter.stopUpdateTimer();
        mAdapter =  new TicketAdapter(MyApplication.getAppContext(), mTicketFilteredList, getActivity());
        mTicketsListView.setAdapter(mAdapter);
        mAdapter.setFilter(mTicketFilteredList);
    }

    /**
     * The filter bar is visible only on the promotions tab. The active tab gets its normal icon
     * and the other tab its "off" icon. The flag is copied into Constants.IS_TICKET, which
     * showPromo passes on, and any running TimeDiff is interrupted.
     */
    private void changeStateButton() {
        if(IS_TICKETS) {
            mViewFilter.setVisibility(View.VISIBLE);
            mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon_off);
            mImgTickets.setImageResource(R.drawable.ic_logo_icon);
        } else {
            mViewFilter.setVisibility(View.GONE);
            mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon);
            mImgTickets.setImageResource(R.drawable.ic_logo_icon_off);
        }
        Constants.IS_TICKET = IS_TICKETS;
        TimeDiff.interrupt();
    }

    /**
     * Blanks the visible rows by handing the adapter a fresh empty list; mAdapter must already
     * exist.
     */
    private void clearList() {
        mAdapter.setFilter(new ArrayList<Ticket>());
    }

    /**
     * The constructor decodes the bundled placeholder on the calling thread. doInBackground then
     * replaces it with Picasso's blocking get() on a worker thread, and onPostExecute crops it
     * round on the main thread. On IOException the placeholder is kept. The constructor calls
     * getResources(), so the fragment must be attached when the task is created.
     */
    private class LoadProfileImage extends AsyncTask<String, Void, Void> {
        Bitmap imageBitmap;

        public LoadProfileImage() {
            super();
            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile);
        }

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];

            try {
                imageBitmap = Picasso.with(getContext()).load(url).get();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            if (imageBitmap != null) {
                mImageProfile.setImageBitmap(CompomentUtil.getRoundedShape(imageBitmap));
            }
        }
    }

    /**
     * Value holder that carries the parsed home response from processFinish to
     * populateShoppingInfo. Every field is a string and is "" when its key was missing.
     */
    private class ShoppingInfo {
        protected String weather;
        protected String weatherIcon;
        protected String initialBusinessTime;
        protected String finalBusinessTime;
        protected String latitude;
        protected String longitude;
        protected String location;
        protected String logo;
        protected String appPromoLinkAndroid;
        protected String appPromoLinkGooglePlay;

        public ShoppingInfo(String weather, String weatherIcon, String initialBusinessTime, String finalBusinessTime, String latitude, String longitude, String location, String logo,String appPromoLinkAndroid,String appPromoLinkGooglePlay) {
            this.weather = weather;
            this.weatherIcon = weatherIcon;
            this.initialBusinessTime = initialBusinessTime;
            this.finalBusinessTime = finalBusinessTime;
            this.latitude = latitude;
            this.longitude = longitude;
            this.location = location;
            this.logo = logo;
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

    /**
     * Subscribes to the Firebase node when the fragment is constructed, before any view exists.
     * Each change of the node replaces linkAppShopping with the deserialised value. Until the
     * first snapshot the field stays null and the promo button uses its fallbacks. A read failure
     * only prints the error code.
     */
    public HomeShoppingFragmentBackup() {
        mDatabase = FirebaseDatabase.getInstance().getReference("act-btn-shopping-android");
        linkListener = mDatabase.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // getValue returns null when the node holds no data, which sends the promo button
                // back to its fallbacks.
                linkAppShopping = dataSnapshot.getValue(LinkAppShopping.class);
                System.out.println(linkAppShopping);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());

            }
        });
    }

}
