/*
 * Posts the device's FCM token, tied to a customer and a shopping, as JSON to the mall server
 * through the caller's VolleyConnection.
 */
package am4.almeidajr.fcm;

import am4.almeidajr.util.Constants;
import am4.almeidajr.util.SharedPreferencesOperations;
import am4.almeidajr.util.VolleyConnection;

import android.util.Log;

import com.android.volley.Request;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMAppUpdateTokenServer {
    public static final String TAG = FCMAppUpdateTokenServer.class.getName();

    public static void pushTokenSave(VolleyConnection connection, String customerId, String shoppingId) {

        // This is the value onNewToken saved under "push".
        String deviceToken = SharedPreferencesOperations.loadFromPrefs("push");

        JSONObject data = new JSONObject();

        // If a put throws, the remaining fields are skipped, but the request is still sent with
        // the fields set so far.
        try {
            data.put("customerId", customerId);
            data.put("deviceToken", deviceToken);
            data.put("deviceType", "android");
            // Device type and app version are fixed strings, sent on every call.
            data.put("appVersion", "3.6.5");
            data.put("shoppingId", shoppingId);
            data.put("channels", "");

        } catch (JSONException e) {
            Log.e(TAG, "JSON EXCEPTION");
        }

        Log.d("push/info", new Gson().toJson(data));

        // The guest token is always used, and the origin is null.
        connection.connWs("https://shoppings.example/api/customer/push/info", Request.Method.POST, data, Constants.TOKEN_GUEST, null);

        Log.d("PUSH TOKEN SAVING", "---------- OK ---------- USER: " +  customerId + " ---------- USER: " + deviceToken);
    }

}
