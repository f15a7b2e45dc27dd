package am4.almeidajr.internals;

import am4.almeidajr.R;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a movie trailer: the trailer's page (YouTube or Dailymotion), given in the "extras"
 * string extra, is opened inside a WebView.
 */
public class InternalActivityMovie extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(R.drawable.ic_back);
        getActionBar().setTitle(getString(R.string.btn_back));

        String trailer = getIntent().getStringExtra("extras");

        // Without a trailer address there is nothing to play.
        if (TextUtils.isEmpty(trailer)) {
            finish();
            return;
        }

        webView = findViewById(R.id.webView);

        // The chrome client lets the video player run; with a WebViewClient set, the site's links
        // stay inside this WebView.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.loadUrl(trailer);
    }

    @Override
    protected void onPause() {
        // Stops the video when the screen is left.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
