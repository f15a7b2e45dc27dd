/*
 * Builds LocalActivity and reads the arguments of the last loadData call on its web view: the HTML
 * must hold the app's fixed text and its link, and the MIME type must be text/html.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The local web page screen shows the page built in the app. */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {

    @Test
    public void showsLocalPage() {
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
        // getLastLoadData keeps the data and MIME type the activity passed in, without rendering
        // them.
        ShadowWebView.LoadData page = shadowOf((WebView) local.findViewById(R.id.webView)).getLastLoadData();
        assertTrue(page.data.contains("This is a local text that was set in the application."));
        assertTrue(page.data.contains("<a href='http://www.itcuties.com'>"));
        assertEquals("text/html", page.mimeType);
    }
}
