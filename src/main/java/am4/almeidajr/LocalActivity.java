/*
 * Shows a fixed HTML snippet, one line of text and one link, in a WebView.
 */
package am4.almeidajr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class LocalActivity extends Activity {	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
    
        
    	StringBuffer html = new StringBuffer();
        html.append("<div>");
        html.append("This is a local text that was set in the application.");
        html.append("<br/>");
        html.append("<a href='http://www.itcuties.com'>Visit itcuties.com</a>");
        html.append("</div>");
        
        WebView webView = findViewById(R.id.webView);
        // The markup is passed in directly with its MIME type and encoding, so the page itself
        // needs no network fetch.
        webView.loadData(html.toString(), "text/html", "UTF-8");
	}
}
