package am4.almeidajr.util;

import am4.almeidajr.R;
import am4.almeidajr.model.Shopping;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows a screen of HomeActivity: the fragment replaces the content of R.id.container. The mall,
 * the redirect and the segment go with it as arguments ("extras", "redirect", "segmentId").
 */
public class NavigationUtil {

    private static final String TAG = NavigationUtil.class.getSimpleName();

    public void navigateTo(Fragment fragment, FragmentManager fragmentManager, Shopping shopping, String redirect) {
        navigateTo(fragment, fragmentManager, shopping, redirect, null);
    }

    public void navigateTo(Fragment fragment, FragmentManager fragmentManager, Shopping shopping, String redirect,
                           String segmentId) {
        // Drawer entries that open another app choose no fragment.
        if (fragment == null) {
            Log.d(TAG, "no fragment to show");
            return;
        }

        // A fragment shown before keeps the arguments it was first given.
        if (!fragment.isAdded()) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("extras", shopping);
            arguments.putString("redirect", redirect);
            arguments.putString("segmentId", segmentId);
            fragment.setArguments(arguments);
        }

        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }
}
