/*
 * Shows the ticket purchase page in an embedded WebView. onCreate reads the ticket address passed
 * by the movie screen and backs out through closeFragment if it is empty; otherwise it configures
 * the WebView and loads the address. The options menu is the shared home menu with the
 * notification badge, rebuilt on every resume. The user read in onCreate is checked before the
 * notification screen opens.
 */
package am4.almeidajr.internals;

import am4.almeidajr.NotificationActivity;
import am4.almeidajr.R;
import am4.almeidajr.SearchActivity;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Alert;
import am4.almeidajr.util.CompomentUtil;
import am4.almeidajr.util.Constants;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mikepenz.actionitembadge.library.ActionItemBadge;

public class InternalActivityCineTicket extends Activity {

    private User user;

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the menu on resume keeps the badge in step with the global notification
        // count.
        this.invalidateOptionsMenu();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internal_cine_ticket);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        user = new DataManager(this).getUser();

        String url = getIntent().getStringExtra("ticket_url");

        // TextUtils.isEmpty is true for both null and an empty string, so a missing extra also
        // closes the screen.
        if (TextUtils.isEmpty(url)) closeFragment();
        // Closing does not stop this method: nothing is loaded without an address.
        if (TextUtils.isEmpty(url)) return;

        WebView webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebChromeClient());
        // A default WebViewClient keeps followed links loading in this view instead of handing
        // them to an external browser app.
        webView.setWebViewClient(new WebViewClient());
        // The page gets JavaScript, script-opened and multiple windows, DOM and database storage,
        // and file and content access.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With wide viewport off, the page is laid out at the view's own width and its viewport
        // meta tag is ignored.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);


        // Scrollbars are drawn over the content at the edge and stay visible instead of fading
        // out.
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.loadUrl(url);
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
     * Runs the activity's default back handling, which finishes this activity; onCreate returns
     * right after calling it.
     */
    public void closeFragment() {
       super.onBackPressed();
    }
}
