/*
 * Shows one mall's promotions grouped by segment, plus a "my coupons" list and a configurable
 * action button. The constructor subscribes to a Firebase node that supplies per-mall links for
 * the action button. onCreateView sets up the views, opens a progress dialog and fires two Volley
 * requests whose responses all return to processFinish, told apart by tag. The segments reply is
 * reordered and then fans out into one promotion-list request per segment, tagged with the segment
 * id. Each reply advances segmentNumber, and when the count reaches segmentsList.size() the top
 * list and the tab fragment are built and the dialog is closed.
 */
package am4.almeidajr;

import am4.almeidajr.adapter.TicketAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.ButtonSorteioPromo;
import am4.almeidajr.model.LinkAppShopping;
import am4.almeidajr.model.Segment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.model.User;
import am4.almeidajr.promotion.MainPromoRecyclerViewAdapter;
import am4.almeidajr.promotion.PromoDataHolder;
import am4.almeidajr.promotion.SlidingTabsBasicFragment;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.BaseBackPressedListener;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.DownloadImageTask;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promo2Activity extends Fragment implements OnTaskCompleted, View.OnClickListener {

    private android.widget.TextView textMainPromo;
    /**
     * One card list per segment other than the one named by segmentId, added in reply arrival
     * order and reordered once all replies are in; the coupon branch also searches it for amounts.
     */
    private ArrayList<ArrayList<PromoDataHolder>> listAllPromo;
    private RecyclerView recyclerView, rvTickets;
    private MainPromoRecyclerViewAdapter adapter;
    private String segmentId;
    /**
     * Cards of the segment whose id equals segmentId from the intent, shown in the horizontal top
     * list; stays null if that segment has no promotions.
     */
    private ArrayList<PromoDataHolder> listPromo;
    private ScrollView promoScrollView;
    private Progress progress;
    /**
     * Number of promotion replies matched to a segment; the final build runs when it equals
     * segmentsList.size().
     */
    private int segmentNumber;
    /**
     * Filled from the segments reply, then replaced by the same segments in display order, with
     * the preferred names first.
     */
    private List<Segment> segmentsList;
    private VolleyConnection mConnection;
    private TicketAdapter mAdapter;
    private User user;
    private Shopping shopping;
    private List<Ticket> ticketList;
    private ImageView logoImage;
    private RelativeLayout rlShowAll;
    private ImageView mImgTickets, mImgMyTickets;
    private TextView mNoTickets;
    private TextView bottonSorteioPromo;
    /**
     * Written by the Firebase listener; null until the first callback arrives, and the action
     * button falls back to its built-in link in that case.
     */
    private LinkAppShopping linkAppShopping;
    private View btnSorteioNatal;


    /**
     * addValueEventListener delivers the current value and then every later change, so
     * linkAppShopping always holds the newest data the listener has received.
     */
    public Promo2Activity() {
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("act-btn-shopping-android");
        mDatabase.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue maps the snapshot onto LinkAppShopping's fields and yields null when
                // the node has no data.
                LinkAppShopping data = snapshot.getValue(LinkAppShopping.class);
                linkAppShopping = data;
                System.out.println(data);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                System.out.println("The read failed: " + error.getCode());
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((HomeActivity) getActivity()).setOnBackPressedListener(new BaseBackPressedListener(this));
        View view = inflater.inflate(R.layout.activity_promo2, container, false);
        // This dialog is closed by processFinish on an error reply, on an empty segment list,
        // after the coupon reply, or after the last promotion reply.
        progress = Progress.show(getContext(), getString(R.string.load_dialog), false, false, null);
        ticketList = new ArrayList<>();
        segmentsList = new ArrayList<>();
        listAllPromo = new ArrayList<>();
        // Reset because every new view starts a fresh round of promotion requests that counts up
        // from zero.
        segmentNumber = 0;
        user = new DataManager(getActivity()).getUser();

        // If the extra is absent the field keeps its previous value; later lines call
        // shopping.getId() and shopping.getLogo(), so a mall must be available by then.
        Shopping dataShopping = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        if (dataShopping != null) {
            shopping = dataShopping;
        }

        textMainPromo = view.findViewById(R.id.textMainPromo);
        recyclerView = view.findViewById(R.id.rvMainPromo);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // An empty adapter is a placeholder until processFinish replaces it once the promotions
        // arrive.
        adapter = new MainPromoRecyclerViewAdapter(getContext(), new ArrayList<PromoDataHolder>());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btn_ticket).setOnClickListener(this);
        view.findViewById(R.id.btn_my_ticket).setOnClickListener(this);

        mNoTickets = view.findViewById(R.id.no_tickets);
        rvTickets = view.findViewById(R.id.lv_segments);
        rvTickets.setLayoutManager(new LinearLayoutManager(getContext()));
        // Placeholder adapter; the coupon branch replaces it after stopping its timer.
        mAdapter = new TicketAdapter(MyApplication.getAppContext(), new ArrayList<Ticket>(), getActivity());
        rvTickets.setAdapter(mAdapter);

        promoScrollView = view.findViewById(R.id.promoScrollView);
        mImgTickets = view.findViewById(R.id.img_tickets);
        mImgMyTickets = view.findViewById(R.id.img_my_tickets);
        bottonSorteioPromo = view.findViewById(R.id.botton_sorteio_promo);
        btnSorteioNatal = view.findViewById(R.id.btn_sorteio_natal);
        btnSorteioNatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only mall ids 1 to 6 are handled, each pairing a LinkAppShopping field with a
                // fallback; any other id makes the button do nothing. For example, id 2 with no
                // Firebase data yet passes null and opens the fallback web address.
                switch (shopping.getId()){
                    case 1:
                        // This fallback does not start with "http", so OpenActionButton treats it
                        // as a package name and hands it to callApp.
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.continente: null, "br.com.ralratro.easypromo.continenteshopping");
                        break;
                    case 2:
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.garten:null, "https://webapp-2.promo-vendor.example");
                        break;
                    case 3:
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.balneario:null, "https://webapp-3.promo-vendor.example");
                        break;
                    case 4:
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.neumarkt:null, "https://webapp-4.promo-vendor.example");
                        break;
                    case 5:
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.norte:null,"https://webapp-5.promo-vendor.example");
                        break;
                    case 6:
                        OpenActionButton(linkAppShopping !=null? linkAppShopping.nacoes:null, "https://webapp-6.promo-vendor.example");
                        break;
                }
            }

        });

        // Picks which segment fills the top list; every other segment goes to the tabs.
        segmentId = getActivity().getIntent().getStringExtra("segmentId");
        logoImage = view.findViewById(R.id.txt_home_shopping_name);
        new DownloadImageTask(logoImage).execute(shopping.getLogo());

        rlShowAll = view.findViewById(R.id.btn_show_all);
        rlShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the host activity returns to whatever screen opened it.
                getActivity().finish();
            }
        });

        mConnection = new VolleyConnection(getContext());
        // The delegate receives every reply to the requests below through processFinish.
        mConnection.delegate = this;

        // The "segments" tag sends the reply into the branch that reorders the segments and
        // requests their promotions.
        mConnection.connWs(String.format("https://api.mall-promos.example/api/promotionsegment-v2/%s", shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "segments");
        // The format string has no specifier, so the mall id argument has no effect on this
        // address.
        mConnection.connWs(String.format("https://api.mall-promos.example/api/button/info", shopping.getId()), Request.Method.POST, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "bottonSorteioPromo");

        initStateButton();

        return view;
    }

    @Override
    public void processFinish(JSONObject json, String tag) {

        // Any reply that has an "error" or "code" key, whatever its tag, shows an alert and closes
        // the dialog; segmentNumber is not advanced for it.
        if (json.has("error") || json.has("code")) {
            progress.dismiss();
            Alert.show(getContext(), false, getString(R.string.erro_ws_not_found), 3 * 1000);
            return;
        }

        try {

            if (tag.equals("segments")) {

                JSONArray jsonArray = json.getJSONArray("segments");
                Gson gson = new Gson();

                List<String> firstNames = new ArrayList<>();
                List<String> otherNames = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Segment segmentObj = gson.fromJson(jsonObject.toString(), Segment.class);
                    segmentsList.add(segmentObj);

                    // Null names and names equal to "gastronomia" or "moda" (trimmed, case
                    // ignored) go first in arrival order, and the rest follow. For example,
                    // [Lazer, Moda, Gastronomia] becomes [Moda, Gastronomia, Lazer].
                    if(segmentObj.getName() == null || segmentObj.getName().trim().equalsIgnoreCase("gastronomia") ||
                            segmentObj.getName().trim().equalsIgnoreCase("moda") ){
                        firstNames.add(segmentObj.getName());
                    } else {
                        otherNames.add(segmentObj.getName());
                    }
                }

                firstNames.addAll(otherNames);

                for (String s : firstNames) {
                    System.out.println("--> " + s);
                }


                // segmentsList is rebuilt by matching names with trim and ignoring case, so a
                // segment is placed by its name, not by its position; a null name matches null.
                List<Segment> newSegmentsList = new ArrayList<>();
                for (String o : firstNames) {

                    for (Segment s : segmentsList) {

                        if (s.getName() == null ? o == null : o != null && s.getName().trim().equalsIgnoreCase(o.trim())) {
                            newSegmentsList.add(s);
                        }
                    }
                }

                segmentsList = newSegmentsList;

                for (final Segment segmentObj : segmentsList) {

                    String url = "https://api.mall-promos.example/api/promotionlist-v2";

                    // The shared Constants.FILTER_SEGMENT is overwritten on each pass and keeps
                    // the last segment's id after the loop. An empty id leaves the base address
                    // without a path. Mall 3 with segment "12" gives ".../promotionlist-v2/3/12".
                    Constants.FILTER_SEGMENT = segmentObj.getId();
                    if (!Constants.FILTER_SEGMENT.equals("")) {
                        url = "https://api.mall-promos.example/api/promotionlist-v2".concat("/").concat(String.valueOf(shopping.getId())).concat("/").concat(Constants.FILTER_SEGMENT);
                    }

                    // url has no format specifiers, so String.format returns it unchanged and the
                    // extra arguments are ignored.
                    mConnection.connWs(String.format(url, String.valueOf(shopping.getId()), user != null ? String.valueOf(user.getId()) : null), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, segmentObj.getId());
                }
                // With no segments no list is requested, so nothing else would close the dialog.
                if (segmentsList.isEmpty()) {
                    progress.dismiss();
                }

            } else if (tag.equals("bottonSorteioPromo")) {

                try {
                    // Color.parseColor throws on an unparsable color, and the cast needs a
                    // GradientDrawable background; the inner catch absorbs both failures.
                    ButtonSorteioPromo data =  new Gson().fromJson(json.toString(), ButtonSorteioPromo.class);
                    bottonSorteioPromo.setText(data.getText());
                    bottonSorteioPromo.setTextColor(Color.parseColor(data.getColor()));
                    GradientDrawable drawable = (GradientDrawable) bottonSorteioPromo.getBackground();
                    drawable.setColor(Color.parseColor(data.getBackground()));
                } catch (Exception e) {
                    // Invalid button data leaves the default button style
                }

            } else if (tag.equals("mycoupons")) {

                // Coupons are parsed one by one and given the user's id, just as the promotions
                // are.
                JSONArray jsonArray = json.getJSONArray("mycoupons");
                Gson gson = new Gson();

                List<Ticket> listAux = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Ticket ticketObj = gson.fromJson(jsonObject.toString(), Ticket.class);
                    ticketObj.setUserID(user != null ? String.valueOf(user.getId()) : null);

                    // Take the amount from the first matching promotion
                    search:
                    for(ArrayList<PromoDataHolder> list: listAllPromo){
                        for(PromoDataHolder ticketItem: list){
                            // Only listAllPromo is searched, so a coupon whose promotion is not
                            // found there keeps the amount parsed from its JSON.
                            if(ticketItem.getTicket().getPromotion_id().equals(ticketObj.getPromotion_id())){
                                ticketObj.setPromotion_amount(ticketItem.getUn());
                                break search;
                            }
                        }
                    }

                    listAux.add(ticketObj);
                }

                if (listAux.size() > 0) {
                    // The old adapter's countdown timer is stopped before the adapter is replaced,
                    // so it does not keep running for a list that is no longer shown.
                    mAdapter.stopUpdateTimer();
                    mAdapter = new TicketAdapter(MyApplication.getAppContext(), listAux, getActivity(), true, false);
                    rvTickets.setVisibility(View.VISIBLE);
                    rvTickets.setAdapter(mAdapter);
                    mAdapter.setFilter(listAux);
                    mNoTickets.setVisibility(View.GONE);

                } else {
                    // An empty coupon list shows the message and hides the list.
                    mNoTickets.setVisibility(View.VISIBLE);
                    mNoTickets.setText(getString(R.string.no_data_tickets));
                    rvTickets.setVisibility(View.GONE);
                }

                progress.dismiss();

            } else {

                // Any other tag is a segment id, so this is one segment's promotion list;
                // ticketList is replaced by each reply.
                JSONArray jsonArray = json.getJSONArray("promotions");
                ticketList = new ArrayList<>();

                Gson gson = new Gson();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Ticket ticket = gson.fromJson(jsonObject.toString(), Ticket.class);
                    ticket.setUserID(user != null ? String.valueOf(user.getId()) : null);
                    ticketList.add(ticket);
                }

                for (Segment segmentObj : segmentsList) {

                    // Only the first segment whose id equals the tag is used. A tag that matches
                    // no segment adds no cards and does not advance segmentNumber.
                    if (segmentObj.getId().equals(tag)) {

                        ArrayList<PromoDataHolder> listAux = new ArrayList<>();

                        for (Ticket ticket : ticketList) {
                            PromoDataHolder data = new PromoDataHolder();
                            data.setCodSegmento(segmentObj.getId());
                            data.setNmSegmento(segmentObj.getName());
                            data.setTime(ticket.getPromotion_deadline());
                            data.setImage(ticket.getPromotion_banner());
                            data.setUn(ticket.getPromotion_amount());

                            // The unit label depends on the amount: 0 or less gives "Esgotado",
                            // exactly 1 gives "Cupom", and 2 or more gives "Cupons".
                            if (ticket.getPromotion_amount() < 1) {
                                data.setUnDesc("Esgotado");
                            } else if (ticket.getPromotion_amount() > 1) {
                                data.setUnDesc("Cupons");
                            } else {
                                data.setUnDesc("Cupom");
                            }

                            data.setNmEstab(ticket.getStore_name());
                            data.setNmProd(ticket.getPromotion_name());

                            data.setPriceDescBefore("de");
                            data.setPriceBefore(ticket.getOriginalPrice());
                            // When the promotion price is null or blank, the card shows the
                            // percentage after "com"; otherwise it shows the price after "por".
                            if (ticket.getPromotionPrice() == null || ticket.getPromotionPrice().trim().equals("")) {

                                data.setPriceDescAfter("com");
                                data.setPriceAfter(ticket.getPromotionPercentage());
                            } else {

                                data.setPriceDescAfter("por");
                                data.setPriceAfter(ticket.getPromotionPrice());
                            }

                            data.setTicket(ticket);
                            // The card color comes from the remaining amount. For example, 3 (or
                            // 0) gives pink, 7 gives orange and 12 gives green.
                            if (ticket.getPromotion_amount() <= 4) {
                                data.setCardViewColor(getResources().getColor(R.color.card_pink));
                            } else if (ticket.getPromotion_amount() <= 9) {
                                data.setCardViewColor(getResources().getColor(R.color.card_orange));
                            } else if (ticket.getPromotion_amount() >= 10) {
                                data.setCardViewColor(getResources().getColor(R.color.card_green));
                            }

                            listAux.add(data);
                        }

                        // A segment with no promotions adds no list, but it still advances the
                        // counter below, so it does not block completion.
                        if (listAux.size() > 0) {
                            if (segmentObj.getId().equals(segmentId)) {
                                listPromo = listAux;
                            } else {
                                listAllPromo.add(listAux);
                            }
                        }

                        segmentNumber++;
                        break;
                    }
                }

                // This runs once the last expected reply has been matched; with 3 segments, it
                // runs after the third matched reply.
                if (segmentsList.size() == segmentNumber) {

                    // The lists are put back into segmentsList order by comparing each list's
                    // first card's segment name with the segment name, ignoring case but not
                    // trimming.
                    ArrayList<ArrayList<PromoDataHolder>> auxListAllPromo = new ArrayList<>();
                    for (Segment segmentObj : segmentsList) {

                        for (ArrayList<PromoDataHolder> listData : listAllPromo) {

                            if (listData.get(0).getNmSegmento() == null ? segmentObj.getName() == null : listData.get(0).getNmSegmento().equalsIgnoreCase(segmentObj.getName())) {
                                auxListAllPromo.add(listData);
                            }
                        }
                    }

                    // If listPromo has cards, a fresh adapter is built for them after the old
                    // adapter's timer is stopped.
                    if (listPromo != null && listPromo.size()>0) {
                        textMainPromo.setText(listPromo.get(0).getNmSegmento());
                        adapter.stopUpdateTimer();
                        adapter = new MainPromoRecyclerViewAdapter(getContext(), listPromo);
                        recyclerView.setAdapter(adapter);
                    } else {
                        // If the selected segment has no cards, the top list is collapsed to zero
                        // height instead of being removed.
                        textMainPromo.setText("Nada encontrado");
                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                        params.height = 0;
                        recyclerView.setLayoutParams(params);
                    }

                    // The tab fragment receives only the other segments, in display order, and
                    // replaces any earlier tab fragment in the container.
                    SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment(auxListAllPromo);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.sample_content_fragment, fragment, fragment.getClass().getSimpleName())
                            .commit();

                    progress.dismiss();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty link from Firebase wins over the fallback. Whichever value is chosen, a value
     * starting with "http" opens through ACTION_VIEW, and any other value is taken as a package
     * name for callApp. Any exception, such as having no activity to handle the intent, shows a
     * toast instead.
     */
    public void OpenActionButton(String shoppingPackage, String url) {

        try {
            if (linkAppShopping == null || shoppingPackage == null || shoppingPackage.isEmpty()) {

                if (url.startsWith("http")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    callApp(getContext(), url);

                }
            } else {
                if (shoppingPackage.startsWith("http")) {
                    Uri uri = Uri.parse(shoppingPackage);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    callApp(getContext(), shoppingPackage);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "Um erro ocorreu, tente novamente mais tarde", Toast.LENGTH_SHORT).show();

        }
    }

    public void callApp(Context context, String packageName) {
        // Create an Intent to launch the app
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // The app is installed, so launch it
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // The app is not installed, so open the Google Play page for the app
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }
    }


    /**
     * The adapters go with this view (a new view makes new ones), so their countdown timers stop.
     */
    @Override
    public void onDestroyView() {
        adapter.stopUpdateTimer();
        mAdapter.stopUpdateTimer();
        super.onDestroyView();
    }

    @Override
    public void processFinish(JSONArray array, String tag) {

    }

    @Override
    public void onClick(View v) {

        // The tickets button closes the host activity, the same as the show-all button.
        if (v.getId() == R.id.btn_ticket) {
            getActivity().finish();

        } else if (v.getId() == R.id.btn_my_ticket) {
            // The dialog is shown again and the promotions are hidden while the coupons load. User
            // id 0 is sent when no user is stored, and the "mycoupons" tag routes the reply to the
            // coupon branch.
            progress.show();
            promoScrollView.setVisibility(View.GONE);
            changeStateButton();
            mConnection.connWs(String.format("https://api.mall-promos.example/api/mycoupons/%s/%s", shopping.getId(), user != null ? user.getId() : 0), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "mycoupons");

        }
    }

    /**
     * Highlights the my-coupons icon and dims the tickets icon.
     */
    private void changeStateButton() {

        mImgTickets.setImageResource(R.drawable.ic_logo_icon_off);
        mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon);
    }

    /**
     * The starting state, with the tickets icon highlighted and the my-coupons icon dimmed, the
     * reverse of changeStateButton.
     */
    private void initStateButton() {

        mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon_off);
        mImgTickets.setImageResource(R.drawable.ic_logo_icon);
    }

}
