/*
 * Edit field whose typeface can be set from layout XML, where the customFont attribute of the
 * ViewCustomFont styleable names a file in the app's assets. Both attribute-taking constructors
 * read it through applyAttributes and pass it to loadFont, which creates the Typeface, applies it
 * and adds Paint.SUBPIXEL_TEXT_FLAG to the existing paint flags; the context-only constructor
 * leaves the font as is.
 */
package br.com.ralratro.frameworknepos.componente;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import br.com.ralratro.frameworknepos.R;

public class EditTextCustomFont extends AppCompatEditText {

    private static final String logTag = EditTextCustomFont.class.getSimpleName();

    public EditTextCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    public EditTextCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public EditTextCustomFont(Context context) {
        super(context);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray viewCustomFontTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewCustomFont);

        String fontPath = viewCustomFontTypedArray.getString(R.styleable.ViewCustomFont_customFont);
        loadFont(context, fontPath);

        viewCustomFontTypedArray.recycle();
    }

    private boolean loadFont(Context context, String fontPath) {
        if (fontPath == null) {
            return false;
        }

        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            // Any exception from createFromAsset, such as a missing file, is logged and the field
            // keeps its typeface.
            Log.e(logTag, "Fonte nao encontrada!");
            return false;
        }

        setTypeface(typeface);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        return true;
    }
}
