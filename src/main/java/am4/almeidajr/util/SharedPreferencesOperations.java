package am4.almeidajr.util;

import am4.almeidajr.MyApplication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text values kept on the device between runs (such as the push token under "push").
 */
public class SharedPreferencesOperations {

    private static final String PREFERENCES = "am4.almeidajr.preferences";

    public static void saveOnPrefs(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /** The value saved under the key, "" when none was saved. */
    public static String loadFromPrefs(String key) {
        return preferences().getString(key, "");
    }

    private static SharedPreferences preferences() {
        return MyApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
