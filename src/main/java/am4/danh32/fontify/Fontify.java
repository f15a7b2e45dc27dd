/*
 * Reads the fontAsset attribute from a text view's XML attributes and sets the typeface loaded
 * from that asset path. apply reads the attribute and is what the widget constructors call, while
 * typeface loads the font under the class lock and keeps it in a static map keyed by path. A font
 * that fails to load is logged and not cached, so later views try it again.
 */
package am4.danh32.fontify;

import am4.almeidajr.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the typeface named by a widget's fontAsset attribute (a path under assets/, e.g.
 * "fonts/Some.ttf"). Each typeface is loaded once. Without the attribute the widget keeps the
 * theme's font.
 */
final class Fontify {

    private static final String TAG = Fontify.class.getSimpleName();

    /**
     * Shared by every view in the process and touched only inside the synchronized typeface
     * method, so concurrent loads of one path cannot race.
     */
    private static final Map<String, Typeface> TYPEFACES = new HashMap<>();

    private Fontify() {
    }

    static void apply(android.widget.TextView view, AttributeSet attrs) {
        if (attrs == null || view.isInEditMode()) {
            return;
        }
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.Fontify);
        String font = a.getString(R.styleable.Fontify_fontAsset);
        // Recycled right after the string is read and before any font loading, since the
        // TypedArray is not needed past this point.
        a.recycle();
        if (font != null) {
            Typeface typeface = typeface(view.getContext(), font);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
        }
    }

    private static synchronized Typeface typeface(Context context, String font) {
        Typeface typeface = TYPEFACES.get(font);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), font);
                TYPEFACES.put(font, typeface);
            } catch (RuntimeException e) {
                Log.e(TAG, "font not found in assets: " + font);
            }
        }
        return typeface;
    }
}
