/*
 * Shows one blog post handed over by the launching screen. onCreate reads the PostBlog from the
 * intent, fills the title, subtitle, summary, reformatted date and content, wires the share button
 * and loads the header image through the shared image loader. The action bar uses the common home
 * menu, with a notification badge drawn from the global counter. Its handlers cover back, app
 * sharing, notifications, search and an external music profile link. The user read in onCreate is
 * kept only to require login for the notification screen.
 */
package am4.almeidajr.internals;

import am4.almeidajr.MyApplication;
import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.PostBlog;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;
import am4.danh32.fontify.TextView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.actionitembadge.library.ActionItemBadge;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class InternalActivityBlog extends Activity {

    private static final String TAG = InternalActivityBlog.class.getSimpleName();
    /**
     * Null when nobody is logged in; read once in onCreate and checked only when the notification
     * item is chosen.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internal_blog);

        // The launching intent must carry a PostBlog under the "extras" key; it is used without a
        // null check, and being final lets the share listener below read it.
        final PostBlog post = (PostBlog) getIntent().getSerializableExtra("extras");

        user = new DataManager(this).getUser();

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        ((TextView) findViewById(R.id.txt_internal_post_title)).setText(post.getTitle());
        ((TextView) findViewById(R.id.subtitle_intrenal)).setText(Constants.SHOPPING.getName() + getString(R.string.subtitle_intrenal_blog));

        ((TextView) findViewById(R.id.txt_post_summary)).setText(post.getSummary().replaceAll("\\\\n", "\n"));

        // Published dates arrive as year-month-day plus a time; only day and month joined by a
        // slash are shown, so the year and time are dropped.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
        String date = "";

        // If parsing fails the error is logged and date keeps its empty initial value, so the date
        // view is simply left blank.
        try {
            date = dayMonthFormat.format(inputFormat.parse(post.getPublished_date()));
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }

        ((TextView) findViewById(R.id.txt_internal_post_date)).setText(date);
        ((TextView) findViewById(R.id.txt_content)).setText(post.getContent());

        findViewById(R.id.btn_shared).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is the post summary followed by a fixed invitation to install
                // the app and its two store links.
                String msg = post.getSummary() + "\nBaixe o applicativo do Grupo Exemplo para ficar sabendo de mais novidades. \n" +
                        "https://play.google.com/store/apps/details?id=com.example.shopping \n" +
                        "https://itunes.apple.com/br/app/exemplo/id0000000000?mt=8";

                CompomentUtil.Shared(InternalActivityBlog.this ,msg, "", "");
            }
        });

        MyApplication.mPicasso
                .load(post.getImage())
                .placeholder(R.drawable.ic_placeholder)
                .into((ImageView) findViewById(R.id.img_header_internal_blog));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        // The badge is drawn only for a positive count; at zero the menu keeps the plain icon from
        // the menu resource. The global count is read each time the menu is built.
        if (Constants.COUNT_NOTIFICATION > 0) {
            ActionItemBadge.update(this, menu.findItem(R.id.btn_notify), getResources().getDrawable(R.drawable.ic_notification), Constants.ROSA, Constants.COUNT_NOTIFICATION);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /* Handle item selection*/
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
                // Notifications need a logged-in user; without one a login-required message is
                // shown and nothing is opened.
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
                // Opens the fixed music profile address with whatever app handles ACTION_VIEW for
                // it.
                Intent intentSpotify = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/user/example_user"));
                startActivity(intentSpotify);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
