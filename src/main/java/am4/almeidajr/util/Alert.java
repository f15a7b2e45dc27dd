package am4.almeidajr.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A message shown on the screen for a while and then closed by itself.
 */
public class Alert {

    private static final String TAG = Alert.class.getSimpleName();

    /**
     * Shows the message and closes it after durationMs. With cancelable the user may also close
     * it earlier (Back or a touch outside it).
     */
    public static AlertDialog show(Context context, boolean cancelable, String message, long durationMs) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "dismiss after the window was gone: " + e.getMessage());
                    }
                }
            }
        }, durationMs);

        return dialog;
    }
}
