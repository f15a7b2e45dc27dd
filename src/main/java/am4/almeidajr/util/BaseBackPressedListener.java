package am4.almeidajr.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Back for a fragment of HomeActivity: pops the fragment back stack when it has entries,
 * otherwise sends the task to the background, as HomeActivity does without a listener.
 */
public class BaseBackPressedListener implements OnBackPressedListener {

    /** Taken when the listener is built, because the fragment may be detached by the time Back comes. */
    private final FragmentActivity activity;

    public BaseBackPressedListener(Fragment fragment) {
        this.activity = fragment.getActivity();
    }

    @Override
    public void doBack() {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            activity.moveTaskToBack(true);
        }
    }
}
