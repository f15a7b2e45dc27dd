package am4.almeidajr.util;

import android.util.Log;

import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usage metrics: tells the web service that a user opened a part of the app ("2" home, "3" the
 * promotions tab, "5" the user's coupons). The reply goes to the connection's delegate with the
 * tag "measurement".
 */
public class MeasurementApp {

    private static final String TAG = MeasurementApp.class.getSimpleName();

    public static void measure(VolleyConnection connection, String userId, String eventCode, int shoppingId,
                               Object entityId) {
        JSONObject data = new JSONObject();
        try {
            data.put("customer_id", userId);
            data.put("event", eventCode);
            data.put("shopping_id", shoppingId);
            if (entityId != null) {
                data.put("entity_id", entityId);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        connection.connWs("https://api.example/api/measurement", Request.Method.POST, data,
                Constants.TOKEN_USER != null ? Constants.TOKEN_USER : Constants.TOKEN_GUEST, "measurement");
    }
}
