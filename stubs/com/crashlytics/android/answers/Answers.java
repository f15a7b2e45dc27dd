// Stand-in for Crashlytics Answers (no registry serves that library here): each event is written to the log
// (android.util.Log), nothing is kept or sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = Answers.class.getSimpleName();

    private static Answers instance;

    private Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i(TAG, "logCustom: " + event);
    }
}
