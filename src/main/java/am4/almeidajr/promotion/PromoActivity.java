/*
 * Shows a mall's promotions grouped by segment in tabs and, on request, the user's own coupons.
 * All data comes through one request helper, whose answers arrive in processFinish keyed by a tag.
 * Creating the view sends two requests: the segment list and the style of a draw button. The
 * segment answer reorders the segments and sends one promotion request per segment, tagged with
 * that segment's id, and each answer becomes a group of PromoDataHolder cards that goes to a tab
 * fragment once every segment has answered. A realtime database listener set up in the constructor
 * supplies per-mall links for the draw button.
 */
package am4.almeidajr.promotion;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.MyApplication;
import am4.almeidajr.R;
import am4.almeidajr.adapter.TicketAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.ButtonSorteioPromo;
import am4.almeidajr.model.LinkAppShopping;
import am4.almeidajr.model.Segment;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.Ticket;
import am4.almeidajr.model.User;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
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

public class PromoActivity extends Fragment implements OnTaskCompleted, View.OnClickListener {

    private Progress progress;
    private VolleyConnection mConnection;
    /**
     * One inner list per segment whose answer had at least one promotion, in the order the answers
     * arrive.
     */
    private ArrayList<ArrayList<PromoDataHolder>> listAllPromo;
    private List<Ticket> ticketList;
    private RecyclerView rvTickets;
    private TicketAdapter mAdapter;
    private TextView mNoTickets;
    private Shopping shopping;
    private List<Segment> segmentsList;
    private User user;
    private ScrollView promoScrollView;
    private RelativeLayout rlShowAll;
    private ImageView logoImage, mImgTickets, mImgMyTickets;

    /**
     * Counts the segment answers handled so far; when it reaches the segment count, the tabs are
     * built.
     */
    private int segmentNumber;
    private TextView bottonSorteioPromo;
    private View btnSorteioNatal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((HomeActivity) getActivity()).setOnBackPressedListener(new BaseBackPressedListener(this));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Promoção", "Promoção");

        View view = inflater.inflate(R.layout.activity_promo, container, false);

        // Stays open until the last expected answer or an error reaches processFinish, which
        // dismisses it.
        progress = Progress.show(getActivity(), getString(R.string.load_dialog), false, false, null);

        logoImage = view.findViewById(R.id.txt_home_shopping_name);

        view.findViewById(R.id.btn_ticket).setOnClickListener(this);
        view.findViewById(R.id.btn_my_ticket).setOnClickListener(this);

        mNoTickets = view.findViewById(R.id.no_tickets);

        rvTickets = view.findViewById(R.id.lv_segments);
        rvTickets.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with no coupons; the "mycoupons" answer replaces this adapter with a filled one.
        mAdapter = new TicketAdapter(MyApplication.getAppContext(), new ArrayList<>(), getActivity());
        rvTickets.setAdapter(mAdapter);

        promoScrollView = view.findViewById(R.id.promoScrollView);

        mImgTickets = view.findViewById(R.id.img_tickets);
        mImgMyTickets = view.findViewById(R.id.img_my_tickets);

        bottonSorteioPromo = view.findViewById(R.id.botton_sorteio_promo);
        btnSorteioNatal = view.findViewById(R.id.btn_sorteio_natal);
        btnSorteioNatal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mall ids 1 to 6 do anything; any other id leaves the click without effect.
                // Each case passes the matching link from the database snapshot, or null before it
                // has loaded, plus a fixed fallback target.
                switch (shopping.getId()) {
                    case 1:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.continente : null, "br.com.ralratro.easypromo.continenteshopping");
                        break;
                    case 2:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.garten : null, "https://promo-two.example");
                        break;
                    case 3:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.balneario : null, "https://promo-three.example");
                        break;
                    case 4:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.neumarkt : null, "https://promo-four.example");
                        break;
                    case 5:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.norte : null, "https://promo-five.example");
                        break;
                    case 6:
                        OpenActionButton(linkAppShopping != null ? linkAppShopping.nacoes : null, "https://promo-six.example");
                        break;
                }
            }
        });

        DataManager dataManager = new DataManager(getActivity());
        user = dataManager.getUser();

        // The mall comes from the host activity's intent extra; if the extra is absent, shopping
        // keeps whatever value it already holds.
        Shopping s = (Shopping) getActivity().getIntent().getSerializableExtra("extras");
        if (s != null) {
            shopping = s;
        }

        ticketList = new ArrayList<>();
        segmentsList = new ArrayList<>();
        listAllPromo = new ArrayList<>();
        DownloadImageTask downLoad = new DownloadImageTask(logoImage);
        downLoad.execute(shopping.getLogo());

        rlShowAll = view.findViewById(R.id.btn_show_all);
        rlShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves this whole screen by closing the host activity, not just this fragment.
                getActivity().finish();
            }
        });

        //Inicializa conexão personalizada
        mConnection = new VolleyConnection(getContext());
        // Set before any request is sent, so every answer is routed back to processFinish with its
        // tag.
        mConnection.delegate = this;

        ///BUSCA TODOS OS SEGMENTOS QUE TEM PROMOCAO
        mConnection.connWs(String.format("https://backend.example/api/promotionsegment-v2/%s", shopping.getId()), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "segments");
        mConnection.connWs(String.format("https://backend.example/api/button/info", shopping.getId()), Request.Method.POST, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "bottonSorteioPromo");


        // Marks the promotions icon active and the coupons icon inactive; onClick swaps them when
        // coupons are shown.
        initStateButton();

        return view;
    }


    @Override
    public void processFinish(JSONObject obj, String tagWS) {

        // An answer holding an "error" or "code" key counts as a failure and goes to the alert
        // branch below.
        if (!obj.has("error") && !obj.has("code")) {
            try {

                // Tags "segments", "bottonSorteioPromo" and "mycoupons" have their own branches;
                // any other tag is taken as a segment id whose promotions have arrived.
                if (tagWS.equals("segments")) {
                    JSONArray json_array = obj.getJSONArray("segments");

                    final List<String> firstNames = new ArrayList<>();
                    final List<String> otherNames = new ArrayList<>();

                    for (int i = 0; i < json_array.length(); i++) {
                        Gson gson = new Gson();
                        Segment seg = gson.fromJson(json_array.get(i).toString(), Segment.class);
                        segmentsList.add(seg);


                        // Segments named "gastronomia" or "moda" (trimmed, ignoring case) go
                        // first, as do segments with no name; all others follow in the order
                        // received. For example, Eletronicos, Moda, Gastronomia becomes Moda,
                        // Gastronomia, Eletronicos.
                        if (seg.getName() != null && !seg.getName().trim().equalsIgnoreCase("gastronomia") &&
                                !seg.getName().trim().equalsIgnoreCase("moda")) {
                            otherNames.add(seg.getName());
                        } else {
                            firstNames.add(seg.getName());
                        }

                    }

                    firstNames.addAll(otherNames);

                    List<Segment> listSegment = new ArrayList<>();

                    // Rebuilds the segment list in the new name order, matching names without
                    // regard to case.
                    for (String nameSegment : firstNames) {
                        for (Segment segment : segmentsList) {
                            if (segment.getName() == null ? nameSegment == null : segment.getName().equalsIgnoreCase(nameSegment)) {
                                listSegment.add(segment);
                            }
                        }
                    }

                    segmentsList = listSegment;

                    for (Segment seg : segmentsList) {
                        String urlToUse;
                        urlToUse = "https://backend.example/api/promotionlist-v2";
                        // Writes the segment id into shared static state before the URL is built
                        // from it.
                        Constants.FILTER_SEGMENT = seg.getId();

                        // With shopping 3 and segment "12", the URL becomes
                        // .../promotionlist-v2/3/12; the segment id is also the request tag, so
                        // the answer lands in the final branch.
                        if (!Constants.FILTER_SEGMENT.equals(""))
                            urlToUse = "https://backend.example/api/promotionlist-v2".concat("/").concat(String.valueOf(shopping.getId())).concat("/").concat(Constants.FILTER_SEGMENT);

                        ///BUSCA TODAS AS PROMOCOES PELO SEGMENTO DO SHOPPING
                        mConnection.connWs(String.format(urlToUse, String.valueOf(shopping.getId()), user != null ? String.valueOf(user.getId()) : null), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, seg.getId());
                    }
                    // No segment, no request: nothing else would close the dialog.
                    if (segmentsList.isEmpty()) progress.dismiss();

                } else if (tagWS.equals("bottonSorteioPromo")) {
                    try {
                        Gson gson = new Gson();
                        ButtonSorteioPromo buttonSorteioPromo = gson.fromJson(obj.toString(), ButtonSorteioPromo.class);
                        // The text is set before the colors are parsed, so a bad color string
                        // still leaves the new text in place. The background cast needs the
                        // layout's background to be a GradientDrawable.
                        bottonSorteioPromo.setText(buttonSorteioPromo.getText());
                        bottonSorteioPromo.setTextColor(Color.parseColor(buttonSorteioPromo.getColor()));
                        GradientDrawable bottonSorteioPromoBackground = (GradientDrawable) bottonSorteioPromo.getBackground();
                        bottonSorteioPromoBackground.setColor(Color.parseColor(buttonSorteioPromo.getBackground()));
                    } catch (Exception ignored) {
                        // an invalid button style keeps the layout's default look
                    }
                } else if (tagWS.equals("mycoupons")) {
                    JSONArray js = obj.getJSONArray("mycoupons");
                    List<Ticket> list = new ArrayList<>();

                    for (int i = 0; i < js.length(); i++) {
                        Gson gson = new Gson();
                        Ticket t = gson.fromJson(js.get(i).toString(), Ticket.class);
                        // Tags each coupon with the user's id, or null when no user is stored.
                        t.setUserID(user != null ? String.valueOf(user.getId()) : null);

                        // Copies the count from the first loaded promotion card with the same
                        // promotion id, across all groups. A coupon with no matching card keeps
                        // its deserialized count.
                        search:
                        for (ArrayList<PromoDataHolder> cards: listAllPromo){
                            for (PromoDataHolder card: cards) {
                                if (card.getTicket().getPromotion_id().equals(t.getPromotion_id())) {
                                    t.setPromotion_amount(card.getUn());
                                    break search;
                                }
                            }
                        }
                        list.add(t);
                    }

                    if (list.size() > 0) {
                        // Stops the old adapter's timer before replacing it, so no timer stays
                        // running for an adapter that is no longer shown.
                        mAdapter.stopUpdateTimer();
                        mAdapter = new TicketAdapter(MyApplication.getAppContext(), list, getActivity(), true, false);
                        rvTickets.setVisibility(View.VISIBLE);
                        rvTickets.setAdapter(mAdapter);
                        mAdapter.setFilter(list);
                        mNoTickets.setVisibility(View.GONE);
                    } else {
                        mNoTickets.setVisibility(View.VISIBLE);
                        mNoTickets.setText(getString(R.string.no_data_tickets));
                        rvTickets.setVisibility(View.GONE);
                    }

                    // Dismissed on both outcomes, closing the dialog that onClick opened for this
                    // request.
                    progress.dismiss();

                } else {

                    JSONArray json_array = obj.getJSONArray("promotions");
                    // Rebuilt for each answer, so it holds only the promotions of the segment
                    // named by tagWS.
                    ticketList = new ArrayList<>();

                    for (int i = 0; i < json_array.length(); i++) {
                        Gson gson = new Gson();
                        Ticket t = gson.fromJson(json_array.get(i).toString(), Ticket.class);
                        t.setUserID(user != null ? String.valueOf(user.getId()) : null);
                        ticketList.add(t);
                    }


                    for (Segment segment : segmentsList) {
                        // Finds the segment whose id equals the tag and stops at the first match;
                        // an unknown tag adds no group and leaves the counter unchanged.
                        if (segment.getId().equals(tagWS)) {

                            ArrayList<PromoDataHolder> tagPromotionList = new ArrayList<>();
                            Integer amount;


                            for (Ticket ticket : ticketList) {

                                amount = ticket.getPromotion_amount();
                                PromoDataHolder promoDataHolder = new PromoDataHolder();
                                // The name is what getNmSegmento returns when groups are
                                // regrouped below.
                                promoDataHolder.setCodSegmento(segment.getId());
                                promoDataHolder.setNmSegmento(segment.getName());
                                promoDataHolder.setTime(ticket.getPromotion_deadline());
                                promoDataHolder.setImage(ticket.getPromotion_banner());
                                promoDataHolder.setUn(amount);
                                // Picks the unit label by count: below 1 gets the first label,
                                // above 1 the plural one, and exactly 1 the singular one.
                                if (ticket.getPromotion_amount() < 1) {
                                    promoDataHolder.setUnDesc("Esgotado");
                                } else if (ticket.getPromotion_amount() > 1) {
                                    promoDataHolder.setUnDesc("Cupons");
                                } else {
                                    promoDataHolder.setUnDesc("Cupom");
                                }
                                promoDataHolder.setNmEstab(ticket.getStore_name());
                                promoDataHolder.setNmProd(ticket.getPromotion_name());
                                promoDataHolder.setPriceDescBefore("de");
                                //preco original
                                promoDataHolder.setPriceBefore(ticket.getOriginalPrice());
                                //preco promocao
                                if (ticket.getPromotionPrice() != null && !ticket.getPromotionPrice().trim().equals("")) {
                                    promoDataHolder.setPriceDescAfter("por");
                                    promoDataHolder.setPriceAfter(ticket.getPromotionPrice());
                                } else { //desconto em percentil
                                    promoDataHolder.setPriceDescAfter("com");
                                    promoDataHolder.setPriceAfter(ticket.getPromotionPercentage());
                                }

                                promoDataHolder.setTicket(ticket);
                                // Picks the card color by count: 0 to 4 pink, 5 to 9 orange, 10 or
                                // more green. For example, a count of 7 gives orange.
                                if (ticket.getPromotion_amount() <= 4) {
                                    promoDataHolder.setCardViewColor(getResources().getColor(R.color.card_pink));
                                } else if (ticket.getPromotion_amount() <= 9) {
                                    promoDataHolder.setCardViewColor(getResources().getColor(R.color.card_orange));
                                } else if (ticket.getPromotion_amount() >= 10) {
                                    promoDataHolder.setCardViewColor(getResources().getColor(R.color.card_green));
                                }

                                tagPromotionList.add(promoDataHolder);
                            }
                            // A segment with no promotions adds no group, but it still counts
                            // toward segmentNumber below.
                            if (tagPromotionList.size() > 0) {
                                listAllPromo.add(tagPromotionList);
                            }

                            segmentNumber++;
                            break;
                        }
                    }


                    // Answers can arrive in any order, so once all have been counted the groups
                    // are put back in segment order. Each group is matched by the segment name of
                    // its first card; groups are never empty, so get(0) is safe here.
                    if (segmentsList.size() == segmentNumber) {
                        ArrayList<ArrayList<PromoDataHolder>> tmpListAllPromo = new ArrayList<>();

                        for (Segment segment : segmentsList) {
                            for (ArrayList<PromoDataHolder> listItem : listAllPromo) {
                                if (segment.getName() == null ? listItem.get(0).getNmSegmento() == null : segment.getName().equalsIgnoreCase(listItem.get(0).getNmSegmento()))
                                    tmpListAllPromo.add(listItem);
                            }
                        }

                        Fragment frag = new SlidingTabsBasicFragment(tmpListAllPromo);

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Puts the tab fragment into the content container, replacing whatever was
                        // there.
                        ft.replace(R.id.sample_content_fragment, frag, frag.getClass().getSimpleName());
                        ft.commit();

                        progress.dismiss();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A failed answer closes the dialog and shows a timed alert instead of content.
            progress.dismiss();
            Alert.show(getContext(), false, getString(R.string.erro_ws_not_found), 3000L);
        }

    }

    /**
     * The coupon adapter goes with this view (a new view makes a new one), so its timer stops.
     */
    @Override
    public void onDestroyView() {
        mAdapter.stopUpdateTimer();
        super.onDestroyView();
    }

    @Override
    public void processFinish(JSONArray arr, String tagWS) {
        // Array answers carry no data this screen uses; they only produce a debug log entry.
        Log.d("DETAIL", "");
    }

    /**
     * Filled asynchronously by the database listener and null until the first snapshot arrives;
     * the draw button reads it on each click.
     */
    private LinkAppShopping linkAppShopping;

    public PromoActivity() {
        // Registered when the fragment is constructed, before any view exists. Every change at the
        // database path replaces linkAppShopping with the new snapshot.
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReference("act-btn-shopping-android");
        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                LinkAppShopping value = dataSnapshot.getValue(LinkAppShopping.class);
                linkAppShopping = value;
                System.out.println(value);

            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.out.println("The read failed: " + error.getCode());
            }
        });
    }

    /**
     * The link is used only once the snapshot has loaded and the link is non-empty; otherwise the
     * fallback is used. A target starting with "http" opens as a web address, and anything else is
     * treated as a package name for callApp. Any exception while starting, such as no app handling
     * the intent, ends in a short error toast.
     */
    public void OpenActionButton(String link, String fallback) {
        try {
            if (linkAppShopping != null && link != null && !link.isEmpty()) {
                if (link.startsWith("http")) {
                    Uri uri = Uri.parse(link);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    callApp(getContext(), link);
                }
            } else {
                if (fallback.startsWith("http")) {
                    Uri uri = Uri.parse(fallback);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } else {
                    callApp(getContext(), fallback);
                }
            }


        } catch (Exception e) {
            Toast.makeText(getContext(), "Um erro ocorreu, tente novamente mais tarde", Toast.LENGTH_SHORT).show();
        }

    }

    public void callApp(Context context, String packageName) {

        // Returns null when no installed app with this package name can be launched.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent != null) {

            // The new-task flag lets the start work from a context that is not an activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without an installed app, opens the store's details page for that package name
            // instead.
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }

    }

    @Override
    public void onClick(View v) {
        // Going back to the promotions list closes the host activity rather than switching views
        // inside this fragment.
        if (v.getId() == R.id.btn_ticket){
            getActivity().finish();
        } else if (v.getId() == R.id.btn_my_ticket) {
            // Shows the dialog and hides the promotion list; the "mycoupons" answer in
            // processFinish dismisses the dialog and fills the ticket list.
            progress.show();
            promoScrollView.setVisibility(View.GONE);
            changeStateButton();
            // With no stored user, 0 is sent as the user id.
            mConnection.connWs(String.format("https://backend.example/api/mycoupons/%s/%s", shopping.getId(), user != null ? user.getId() : 0), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "mycoupons");
        }
    }

    private void changeStateButton(){
        mImgTickets.setImageResource(R.drawable.ic_logo_icon_off);
        mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon);
    }
    private void initStateButton(){
        mImgMyTickets.setImageResource(R.drawable.ic_cupom_icon_off);
        mImgTickets.setImageResource(R.drawable.ic_logo_icon);
    }
}
