package am4.almeidajr;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.parse.Parse;
import com.squareup.picasso.Picasso;

/**
 * The application: keeps itself for the classes that have no context, and the shared Picasso.
 */
public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication instance;

    public static Picasso mPicasso;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mPicasso = Picasso.with(this);

        // The screens keep the mall and the channels in the Parse installation; Parse must be
        // started before its first use. Its server is this app's server.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getPackageName())
                .server(getString(R.string.ws_base_url) + "/parse/")
                .build());

        // Since Android 8 a notification is shown only on a channel (AJFirebaseMessagingService's pushes).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.push_channel_id),
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Clears the app's notifications from the status bar, and with them the launcher icon's
     * badge. The unread count of the action bar (Constants.COUNT_NOTIFICATION) stays.
     */
    public void resetBadgeCount() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
