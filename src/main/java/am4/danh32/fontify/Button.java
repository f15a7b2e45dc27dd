/*
 * Button whose two attribute-taking constructors pass the XML attributes to Fontify.apply to set
 * the fontAsset font; built from a context alone it keeps the default font.
 */
package am4.danh32.fontify;

import android.content.Context;
import android.util.AttributeSet;

/**
 * android.widget.Button with the font of its fontAsset attribute.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        Fontify.apply(this, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Fontify.apply(this, attrs);
    }
}
