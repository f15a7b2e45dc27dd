/*
 * Text view that adds the asset-font loading used by the other custom-font widgets to
 * EllipsizeTextView's truncation. The XML constructors read customFont from the ViewCustomFont
 * styleable and hand the path to loadFont, which applies the Typeface and subpixel text flag;
 * since EllipsizeTextView measures with getPaint() at draw time, its truncation follows the loaded
 * font.
 */
package br.com.ralratro.frameworknepos.componente;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import br.com.ralratro.frameworknepos.R;

public class TextViewCustomFont extends EllipsizeTextView {

    private static final String logTag = TextViewCustomFont.class.getSimpleName();

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public TextViewCustomFont(Context context) {
        super(context);
    }

    private void applyAttributes(Context context, AttributeSet attrs){
        TypedArray viewCustomFontTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewCustomFont);

        String fontPath = viewCustomFontTypedArray.getString(R.styleable.ViewCustomFont_customFont);
        loadFont(context, fontPath);

        viewCustomFontTypedArray.recycle();
    }

    private boolean loadFont(Context context, String fontPath) {
        // Null when the attribute is absent; the inherited typeface stays.
        if (fontPath == null) {
            return false;
        }

        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            // Failure to open or parse the asset only logs; false is returned and ignored by the
            // caller.
            Log.e(logTag, "Fonte nao encontrada!");
            return false;
        }

        setTypeface(typeface);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        return true;
    }
}
