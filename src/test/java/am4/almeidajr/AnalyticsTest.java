package am4.almeidajr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home screen sends its Firebase Analytics screen and still shows; when the Parse mall update fails
 * (no mall known, as after a restart), the Answers event is recorded and the home screen still opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SignedUpTestBase {

    @Test
    public void screensAndCrashEventsAreRecordedWithoutFailingScreens() throws Exception {
        signUp("ana.analytics@example.com", 1);
        HomeActivity home = startApp();
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(home.isFinishing());

        // A restarted process: HomeActivity's mall is gone and the intent carries none; the device keeps mall 1.
        ParseInstallation.getCurrentInstallation().put("shopping_id", "1");
        ReflectionHelpers.setStaticField(HomeActivity.class, "shopping", null);
        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, new Intent(home, HomeActivity.class)).create().get();
        boolean recorded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            recorded |= item.type == Log.INFO && item.msg.contains("Parse Shopping Error") && item.msg.contains("Ana Lima");
        }
        assertTrue("Answers event", recorded);
        assertFalse(restarted.isFinishing());
    }
}
