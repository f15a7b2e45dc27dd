/*
 * Holds a tag constant and an optional context, with no further behaviour.
 */
package am4.almeidajr.fcm;

import android.content.Context;

public class AJFirebaseInstanceIdService {

    public static final String TAG = "FCM_TOKEN";

    private Context context;

    public AJFirebaseInstanceIdService() {
    }

    public AJFirebaseInstanceIdService(Context context) {
        this.context = context;
    }

}
