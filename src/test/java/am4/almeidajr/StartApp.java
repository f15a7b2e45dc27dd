package am4.almeidajr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import am4.almeidajr.stub.MallApiServer;

import br.com.ralratro.frameworknepos.stub.ParkingApiServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way the launcher does: the activity that the manifest names for
 * MAIN/LAUNCHER, then each activity a screen opens by itself (up to 5), and prints what each
 * screen shows: every visible text, field, button and other control, walking the view tree of
 * the window and of the dialogs shown over it. The replacements of the mall API and of the
 * parking API (stubs/) run meanwhile on this machine. Not a test (no *Test name): run it with
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MallApiServer mallApi = MallApiServer.start(8090);
        ParkingApiServer parkingApi = ParkingApiServer.start(8091);
        try {
            startScreens();
        } finally {
            parkingApi.stop();
            mallApi.stop();
        }
    }

    private void startScreens() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);

        Set<Dialog> printed = new HashSet<>();
        for (int screen = 0; intent != null && screen < 5; screen++) {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            settle();

            System.out.println("=== " + activityClass.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && printed.add(dialog)) {
                    System.out.println("  [dialog " + dialog.getClass().getSimpleName() + "]");
                    print(dialog.getWindow().getDecorView(), "    ");
                }
            }

            intent = shadowOf(activity).getNextStartedActivity();
            // A SINGLE_TOP start of the screen already on top only reaches its onNewIntent.
            while (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && intent.getComponent().getClassName().equals(activityClass.getName())) {
                intent = shadowOf(activity).getNextStartedActivity();
            }
            if (intent != null) {
                System.out.println("--> opens " + intent.getComponent().getClassName() + " " + intent.getExtras());
            }
        }
    }

    /** Lets the replies of the web service (or their failures) reach the screen. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0 || view.isClickable()) {
                line = "\"" + (shown != null ? shown : "") + "\"";
                if (view instanceof CompoundButton) {
                    line += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
                }
            }
        } else if (view instanceof AdapterView) {
            line = ((AdapterView<?>) view).getCount() + " rows";
        } else if (view instanceof WebView) {
            line = ((WebView) view).getUrl();
        } else if (view instanceof ImageView || view.isClickable()) {
            line = "";
        }
        if (line != null) {
            System.out.println(indent + view.getClass().getSimpleName() + idName(view) + " " + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), line != null ? indent + "  " : indent);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
