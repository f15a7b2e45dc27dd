package am4.almeidajr.util;

/**
 * Registered with HomeActivity.setOnBackPressedListener; HomeActivity hands it the Back key.
 */
public interface OnBackPressedListener {

    void doBack();
}
