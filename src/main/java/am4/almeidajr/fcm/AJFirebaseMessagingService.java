/*
 * Handles Firebase Cloud Messaging callbacks. A message carrying a notification payload becomes a
 * system notification that opens HomeActivity, handing over the stored user's shopping when a
 * local user exists. A message without that payload is only logged. Each new registration token is
 * saved under the "push" preference, where FCMAppUpdateTokenServer later reads it to send to the
 * server.
 */
package am4.almeidajr.fcm;

import am4.almeidajr.HomeActivity;
import am4.almeidajr.R;
import am4.almeidajr.connection.DataManager;
import am4.almeidajr.model.User;
import am4.almeidajr.util.SharedPreferencesOperations;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AJFirebaseMessagingService extends FirebaseMessagingService {

    public static final String TAG = "FCM_MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (message.getNotification() != null) {

            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP brings an existing HomeActivity in the task forward and finishes the
            // activities above it, instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // HomeActivity opens with the mall it is handed, as from the app's start.
            User user = new DataManager(this).getUser();
            if (user != null)
                intent.putExtra("extras", user.getShopping());

            // FLAG_ONE_SHOT lets the pending intent be sent only once, and FLAG_IMMUTABLE stops
            // the receiving side from altering the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.push_channel_id));
            notificationBuilder.setContentTitle(message.getNotification().getTitle());
            notificationBuilder.setContentText(message.getNotification().getBody());
            notificationBuilder.setSmallIcon(getNotificationIcon());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(pendingIntent);
            // The pattern alternates off and on times in milliseconds: wait 500, vibrate 500, wait
            // 500.
            notificationBuilder.setVibrate(new long []{500L, 500L, 500L});

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is fixed at 0, so a newer message replaces a notification still on screen
            // instead of adding a second one.
            notificationManager.notify(0, notificationBuilder.build());

        } else
            Log.d(TAG, "**************** FCM NO REMOTO MESSAGE ****************");

    }

    private int getNotificationIcon() {
        return R.drawable.ic_stat_name;
    }

    @Override
    public void onNewToken(String token) {
        // The token is only stored here; it reaches the server when pushTokenSave is called.
        SharedPreferencesOperations.saveOnPrefs("push", token);
    }
}
