package am4.almeidajr.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * The "loading" dialog shown while a web service call runs.
 */
public class Progress extends ProgressDialog {

    private static final String TAG = Progress.class.getSimpleName();

    public Progress(Context context) {
        super(context);
    }

    /**
     * Shows a new dialog with the message, as ProgressDialog.show does, without a title.
     */
    public static Progress show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener) {
        Progress progress = new Progress(context);
        progress.setMessage(message);
        progress.setIndeterminate(indeterminate);
        progress.setCancelable(cancelable);
        progress.setOnCancelListener(cancelListener);
        progress.show();
        return progress;
    }

    /**
     * Replies can arrive after the screen has gone; closing the dialog then has nothing to do.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "dismiss after the window was gone: " + e.getMessage());
        }
    }
}
