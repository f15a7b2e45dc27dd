package am4.almeidajr.util;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Colours views with a colour resource: the text of a TextView, the picture of an ImageView, the
 * background of any other view. Null views are skipped.
 */
public class ComponentColorUtils {

    public static void changeColor(int colorResId, View... views) {
        for (View view : views) {
            if (view == null) {
                continue;
            }
            int color = view.getResources().getColor(colorResId);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                view.setBackgroundColor(color);
            }
        }
    }
}
