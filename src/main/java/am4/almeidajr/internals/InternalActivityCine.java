/*
 * Shows the details of one cinema movie fetched by id from the web service. onCreate shows a
 * progress dialog and sends a GET through VolleyConnection with this activity as delegate. The
 * JSON reply arrives in processFinish, which parses a Movie with Gson, stores it in the movie
 * field and fills today's show times and the schedule list. It then calls buildScreen to fill the
 * remaining views, attach click listeners and dismiss the progress dialog. Because the
 * movie-dependent buttons get listeners only in buildScreen, onClick runs only after movie is set;
 * error replies dismiss the dialog and show an alert instead.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.adapter.ScheduleAdapter;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.Movie;
import am4.almeidajr.model.Schedule;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.OnTaskCompleted;
import am4.almeidajr.util.Progress;
import am4.almeidajr.util.VolleyConnection;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InternalActivityCine extends Activity implements View.OnClickListener, OnTaskCompleted {

    private static final String TAG = InternalActivityCine.class.getSimpleName();
    private User user;
    /**
     * Shown in onCreate and dismissed either at the end of buildScreen on success or in the error
     * branch of processFinish.
     */
    private Progress progress;
    private VolleyConnection connection;
    private Dialog dialog;
    /**
     * Null until processFinish parses a successful reply; onClick relies on it being set.
     */
    private Movie movie;

    @Override
    protected void onResume() {
        super.onResume();
        this.invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internal_cine);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        connection = new VolleyConnection(this);
        // The delegate is set before the request is sent so the reply is routed to processFinish.
        connection.delegate = this;
        user = new DataManager(this).getUser();

        // A missing id falls back to 0 and is still requested, giving a path ending in "/movie/0";
        // the service's reply then decides between the success and error branches.
        int id = getIntent().getIntExtra("id", 0);
        progress = Progress.show(this, getString(R.string.load_dialog), false, false, null);
        // Sends the user token when one is set, otherwise the guest token.
        connection.connWs(String.format("https://api.example/api/cinema/movie/%s", id), Request.Method.GET, null, Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, null);
    }

    private void buildScreen(Movie movie) {
        findViewById(R.id.btn_youtube_player).setOnClickListener(this);
        findViewById(R.id.btn_view_map).setOnClickListener(this);

        ((TextView) findViewById(R.id.txt_movie_name)).setText(movie.getName());
        ((TextView) findViewById(R.id.txt_internal_cine_description)).setText(movie.getDescription().replaceAll("\\\\n", "\n"));
        ((TextView) findViewById(R.id.txt_internal_cine_room)).setText(movie.getRoom());
        ((TextView) findViewById(R.id.subtitle_intrenal)).setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_cine));

        // The trailer is optional; without one the play button keeps its layout visibility and no
        // header image is loaded.
        if (movie.getTrailer() != null && !movie.getTrailer().isEmpty()) {
            findViewById(R.id.btn_youtube_player).setVisibility(View.VISIBLE);

            String url = "";
            // The thumbnail address is built by removing two resource-defined texts from the
            // trailer address with String.replace, which matches literally rather than as a regex,
            // and inserting what remains into that host's thumbnail path. Addresses from neither
            // host get a fixed fallback address.
            if (movie.getTrailer().contains("youtube.com")) {
                url = String.format("http://img.youtube.com/vi/%s/0.jpg", movie.getTrailer().replace(getString(R.string.youtube_regex2), "").replace(getString(R.string.youtube_regex), ""));
            } else if (movie.getTrailer().contains("dailymotion.com")) {
                url = String.format("http://www.dailymotion.com/thumbnail/video/%s", movie.getTrailer().replace(getString(R.string.dailymotion_regex2), "").replace(getString(R.string.dailymotion_regex), ""));
            }else {
                url = "http://www.url_para_erro.com";
            }

            MyApplication.mPicasso
                    .load(url)
                    .placeholder(R.drawable.ic_placeholder)
                    .into((ImageView) findViewById(R.id.img_header_internal_cine));
        }

        findViewById(R.id.btn_shared).setOnClickListener(this);
        findViewById(R.id.btn_send_friend).setOnClickListener(this);
        findViewById(R.id.btn_buy_ticket).setOnClickListener(this);

        // is_3d returns a boxed Boolean, so null is checked before it is unboxed.
        if (movie.is_3d() != null && movie.is_3d()) {
            findViewById(R.id.ic_3d).setVisibility(View.VISIBLE);
        }

        if (movie.getType() != null) {
            // Matching is exact and case-sensitive: "Dublado" shows the dubbed icon, "Nacional"
            // the national icon, and any other non-null type the subtitled icon.
            findViewById(movie.getType().equals("Dublado") ? R.id.ic_dub : movie.getType().equals("Nacional") ? R.id.ic_nacional : R.id.ic_leg).setVisibility(View.VISIBLE);
        }

        // Maps each row layout id to its label and value. A missing field shows "-", and duration
        // gets a unit suffix, so 120 becomes "120 min". HashMap order does not matter because each
        // entry writes only its own row.
        HashMap<Integer, GenericLayout> infoRows = new HashMap<>();
        infoRows.put(R.id.rating, new GenericLayout("Classificação:", movie.getRating() != null ? movie.getRating() : "-"));
        infoRows.put(R.id.genre, new GenericLayout("Gênero:", movie.getGenre() != null ? movie.getGenre() : "-"));
        infoRows.put(R.id.duration, new GenericLayout("Duração:", movie.getDuration() != null ? movie.getDuration() + " min" : "-"));
        infoRows.put(R.id.director, new GenericLayout("Direção:", movie.getDirector() != null ? movie.getDirector() : "-"));
        infoRows.put(R.id.cast, new GenericLayout("Elenco:", movie.getCast() != null ? movie.getCast() : "-"));

        for (Integer rowId : infoRows.keySet()) {
            GenericLayout row = infoRows.get(rowId);
            // Every row layout must contain item_label and item_info children.
            LinearLayout rowLayout = findViewById(rowId);
            ((TextView) rowLayout.findViewById(R.id.item_label)).setText(row.item);
            ((TextView) rowLayout.findViewById(R.id.item_info)).setText(row.content);
        }

        // Ends the loading dialog started in onCreate on the success path.
        progress.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_buy_ticket:
                Intent intent = new Intent(this, InternalActivityCineTicket.class);
                // The ticket screen closes itself when this address is empty.
                intent.putExtra("ticket_url", movie.getMovieUrl());
                startActivity(intent);
                break;
            case R.id.btn_send_friend:
                // The email and share actions build the same message; email passes the subject to
                // sendEmail, while share passes it as the last argument of Shared.
                String subject = "Cinema " + Constants.SHOPPING.getName();
                String body = String.format("Você sabia que o filme %s está em exibição no %s?", movie.getName(), Constants.SHOPPING.getName()) + "\n";
                body += "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=com.example.shopping \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                CompomentUtil.sendEmail(this, subject, body);
                break;
            case R.id.btn_shared:
                String shareSubject = "Cinema " + Constants.SHOPPING.getName();
                String shareBody = String.format("Você sabia que o filme %s está em exibição no %s?", movie.getName(), Constants.SHOPPING.getName()) + "\n";
                shareBody += "Baixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=com.example.shopping \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                CompomentUtil.Shared(this, shareBody, "", shareSubject);
                break;
            case R.id.btn_view_map:
                startActivity(new Intent(this, InternalActivityIndoorsMap.class));
                break;
            case R.id.btn_youtube_player:
                // The trailer is checked again because this listener is attached even when no
                // trailer exists.
                if (movie.getTrailer() != null && !movie.getTrailer().isEmpty()) {
                    startActivity(new Intent(this, InternalActivityMovie.class).putExtra("extras", movie.getTrailer()));
                } else {
                    Alert.show(this, false, getString(R.string.erro_not_found_video), 3000);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        if (Constants.COUNT_NOTIFICATION > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.btn_notify), getResources().getDrawable(R.drawable.ic_notification), Constants.ROSA, Constants.COUNT_NOTIFICATION);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /* Handle item selection */
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                String txt = "Quer ver as promoções que estão acontecendo no shopping agora? É só baixar o APP Exemplo e aproveitar! \n" +
                        "https://play.google.com/store/apps/details?id=com.example.shopping \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";
                CompomentUtil.Shared(this, txt, "", "");
                break;
            case R.id.btn_notify:
                if(user != null) {
                    startActivity(new Intent(this, NotificationActivity.class).putExtra("extras", Constants.SHOPPING));
                } else {
                    Alert.show(this, false, getString(R.string.login_required), 3000);
                }
                break;
            case R.id.btn_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.btn_spotify:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/example_user"));
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A plain pair of label and value for one info row, used only inside buildScreen.
     */
    private class GenericLayout {
        String item;
        String content;

        public GenericLayout(String item, String content) {
            this.item = item;
            this.content = content;
        }
    }

    @Override
    public void processFinish(JSONObject result, String tag) {
        // A reply carrying an "error" or "code" key is treated as failure; anything else is parsed
        // as a Movie.
        if (!result.has("error") && !result.has("code")) {
            movie = new Gson().fromJson(result.toString(), Movie.class);

            // Schedule dates are compared as strings, so they must use this same day-month-year
            // layout with hyphens. When several schedules match today, the last one's hours stay
            // shown.
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            Date today = new Date();

            for(Schedule sch: movie.getSchedule()) {
                if(f.format(today).equals(sch.getDate())) {
                    ((TextView) findViewById(R.id.txt_internal_cine_current_schedule)).setText(sch.getHours());
                }
            }

            ListView list = findViewById(R.id.list_cine_programming);
            // Keeping the list unfocusable stops it from taking focus from the surrounding screen.
            list.setFocusable(false);
            list.setAdapter(new ScheduleAdapter(this,  movie.getSchedule()));

            // Sizes the list from its children so every schedule row is laid out at full height.
            CompomentUtil.setListViewHeightBasedOnChildren(list);

            buildScreen(movie);
        } else {
            progress.dismiss();
            Alert.show(this, false, getString(R.string.erro_ws_not_found), 3000);
        }
    }

    /**
     * Required by OnTaskCompleted; this screen's single request is handled as an object reply, so
     * array replies are ignored.
     */
    @Override
    public void processFinish(JSONArray output, String tag) {

    }
}
