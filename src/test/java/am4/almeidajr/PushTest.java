/*
 * Tests three paths of the messaging service: an incoming message becomes a notification on a
 * channel that exists, tapping that notification opens HomeActivity carrying the signed-up user's
 * mall, and a new token is saved to preferences and then shows up on the server. Each test first
 * calls the base class's signUp, which stores the user together with the chosen mall. receivePush
 * calls the service directly and returns the notification it posted. The token test starts the app
 * and then polls the server with settle, because the upload happens asynchronously.
 */
package am4.almeidajr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.fcm.AJFirebaseMessagingService;
import am4.almeidajr.model.Shopping;
import am4.almeidajr.model.User;
import am4.almeidajr.util.Constants;
import am4.almeidajr.util.SharedPreferencesOperations;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message becomes a notification that opens the home screen with the user's mall; a new token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends SignedUpTestBase {

    /** A notification message as the messaging library hands it to the service. */
    private Notification receivePush() {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "0:1");
        bundle.putString("from", "123456");
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Liquidação de inverno");
        bundle.putString("gcm.n.body", "Até 50% nas lojas do shopping");
        // setupService creates the service and runs its lifecycle, and onMessageReceived is then
        // called directly, so no messaging connection is involved.
        Robolectric.setupService(AJFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the service to post under notification id 0; a different id would leave
        // this lookup empty and fail the assertNotNull below.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull("no notification", notification);
        return notification;
    }

    @Test
    public void pushMessageBecomesNotificationOnChannel() throws Exception {
        signUp("ana.push@example.com", 3);
        Notification notification = receivePush();
        assertEquals("Liquidação de inverno", shadowOf(notification).getContentTitle().toString());
        assertEquals("Até 50% nas lojas do shopping", shadowOf(notification).getContentText().toString());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This checks that the channel named by the notification was created on the manager, not
        // just that the notification carries a channel id.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    @Test
    public void notificationTapOpensHomeWithTheMall() throws Exception {
        signUp("ana.toque@example.com", 3);
        // getSavedIntent reads the intent wrapped in the PendingIntent without firing it.
        Intent tap = shadowOf(receivePush().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        // The mall travels as a serialized Shopping under "extras"; 3 is the shoppingId passed to
        // signUp above.
        assertEquals(3, ((Shopping) tap.getSerializableExtra("extras")).getId());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
        // Building HomeActivity from the tap intent must set Constants.SHOPPING to mall 3, and the
        // screen must not finish itself.
        assertEquals(3, Constants.SHOPPING.getId());
        assertFalse(home.isFinishing());
    }

    @Test
    public void newTokenIsKeptAndSentToServer() throws Exception {
        User user = signUp("ana.token@example.com", 2);
        Robolectric.setupService(AJFirebaseMessagingService.class).onNewToken("token-abc-123");
        // The token is kept under the "push" preference key as soon as onNewToken returns, before
        // any server call.
        assertEquals("token-abc-123", SharedPreferencesOperations.loadFromPrefs("push"));

        startApp();
        // Any exception while polling, such as a failed request, counts as "not yet" so settle
        // keeps waiting.
        assertTrue(settle(() -> {
            try {
                JsonObject push = request("GET", "/api/customer/push/info", null, user.getAuth_token()).getAsJsonObject();
                return push.has("deviceToken");
            } catch (Exception e) {
                return false;
            }
        }));
        JsonObject push = request("GET", "/api/customer/push/info", null, user.getAuth_token()).getAsJsonObject();
        assertEquals("token-abc-123", push.get("deviceToken").getAsString());
        // The server returns the ids as strings, so the numeric user id is compared as text; "2"
        // is the shoppingId given to signUp.
        assertEquals(String.valueOf(user.getId()), push.get("customerId").getAsString());
        assertEquals("2", push.get("shoppingId").getAsString());
        assertEquals("android", push.get("deviceType").getAsString());
    }
}
