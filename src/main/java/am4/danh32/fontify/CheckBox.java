/*
 * CheckBox whose two attribute-taking constructors pass the XML attributes to Fontify.apply to set
 * the fontAsset font; built from a context alone it keeps the default font.
 */
package am4.danh32.fontify;

import android.content.Context;
import android.util.AttributeSet;

/**
 * android.widget.CheckBox with the font of its fontAsset attribute.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fontify.apply(this, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Fontify.apply(this, attrs);
    }
}
