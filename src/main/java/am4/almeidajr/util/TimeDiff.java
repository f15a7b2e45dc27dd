package am4.almeidajr.util;

import android.util.Log;

/**
 * The countdown of the ticket lists. The lists' adapters (TicketAdapter) run their own one-second
 * timer, so no countdown of this class is left running: interrupt() has nothing to stop.
 */
public class TimeDiff {

    private static final String TAG = TimeDiff.class.getSimpleName();

    public static void interrupt() {
        Log.d(TAG, "interrupt: no countdown running");
    }
}
