// Stand-in for Twitter Kit's TwitterCore (no registry serves that library here). This stand-in has no Twitter
// sign-in, so there is never a session: signing out has nothing to clear.
package com.twitter.sdk.android.core;

import android.util.Log;

public class TwitterCore {

    private static final String TAG = TwitterCore.class.getSimpleName();

    private static TwitterCore instance;

    private TwitterCore() {
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public void logOut() {
        Log.d(TAG, "logOut: no Twitter session");
    }
}
