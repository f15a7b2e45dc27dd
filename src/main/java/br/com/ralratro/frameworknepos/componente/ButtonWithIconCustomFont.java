/*
 * Button that loads an asset font like the other custom-font views and keeps a left, right or
 * two-sided icon group centred with its text. The overridden drawable setter records which sides
 * carry icons and their combined width, then requests layout; onLayout measures the text, works
 * out the free width left over and turns it into side padding and a compound drawable padding.
 * drawablePadding is the gap assumed between each icon and the text.
 */
package br.com.ralratro.frameworknepos.componente;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import br.com.ralratro.frameworknepos.R;

@SuppressLint("AppCompatCustomView")
public class ButtonWithIconCustomFont extends Button {

    private static final String logTag = ButtonWithIconCustomFont.class.getSimpleName();
    /**
     * Icon-to-text gap in pixels, 8 dp scaled by screen density, so 16 px at density 2; it stays 0
     * for the context-only constructor, which never calls applyAttributes.
     */
    private int drawablePadding;
    /**
     * Starts at 0, which matches no IconPosition constant, so onLayout takes its default branch
     * with zero side padding until drawables are set.
     */
    protected int iconPosition;
    protected int drawableWidth;
    /**
     * Reused on every onLayout pass to hold the measured text box.
     */
    Rect textBounds = new Rect();

    public ButtonWithIconCustomFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    public ButtonWithIconCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public ButtonWithIconCustomFont(Context context) {
        super(context);
    }

    private boolean loadFont(Context context, String fontPath) {
        if (fontPath == null) {
            return false;
        }

        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            Log.e(logTag, "Fonte nao encontrada!");
            return false;
        }

        setTypeface(typeface);
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Paint textPaint = getPaint();
        String text = getText().toString();
        // Width of the drawn glyphs in the current paint, so it reflects any typeface loadFont
        // applied.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        int bodyTextWidth = textBounds.width();

        int offset;
        int extraOffset = 0;

        // Two icons mean two icon-to-text gaps; one icon or none counts a single gap.
        if (iconPosition == IconPosition.BOTH) {
            extraOffset = 2;
        } else {
            extraOffset = 1;
        }

        offset = drawableWidth + (drawablePadding * extraOffset) + bodyTextWidth;
        int buttonWidthDimen = getWidth();

        // Half of the width left after the icon group is placed. Example: width 300, one left icon
        // 24 wide, drawablePadding 16, text 100: offset 140, newPadding 150 - 70 = 80, and the
        // compound padding below becomes 16 - 80 = -64.
        int newPadding = (int) ((buttonWidthDimen / 2.0) - (offset / 2.0));
        setCompoundDrawablePadding(-newPadding + drawablePadding);

        // Padding goes only on the side or sides holding an icon; the top and bottom values are
        // kept as they are.
        switch (iconPosition) {
            case IconPosition.RIGHT:
                setPadding(0, getPaddingTop(), newPadding, getPaddingBottom());
                break;
            case IconPosition.LEFT:
                setPadding(newPadding, getPaddingTop(), 0, getPaddingBottom());
                break;
            case IconPosition.BOTH:
                setPadding(newPadding, getPaddingTop(), newPadding, getPaddingBottom());
                break;
            default:
                setPadding(0, getPaddingTop(), 0, getPaddingBottom());
        }
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        //Save the width of the drawable which is going to be used to manipulate the padding of the text.
        if (left != null && right != null) {
            // Only left and right are inspected; top and bottom drawables affect neither the width
            // nor the position.
            drawableWidth = left.getIntrinsicWidth() + right.getIntrinsicWidth();
            iconPosition = IconPosition.BOTH;
        } else if (left != null) {
            drawableWidth = left.getIntrinsicWidth();
            iconPosition = IconPosition.LEFT;
        } else if (right != null) {
            drawableWidth = right.getIntrinsicWidth();
            iconPosition = IconPosition.RIGHT;
        } else {
            iconPosition = IconPosition.NONE;
        }
        // The padding is recalculated in onLayout.
        requestLayout();
    }

    private void applyAttributes(Context context, AttributeSet attrs){
        TypedArray viewCustomFontTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewCustomFont);

        String fontPath = viewCustomFontTypedArray.getString(R.styleable.ViewCustomFont_customFont);
        loadFont(context, fontPath);

        viewCustomFontTypedArray.recycle();

        if (textBounds == null) {
            textBounds = new Rect();
        }

        drawablePadding = (int) (8 * getResources().getDisplayMetrics().density);

        requestLayout();
    }

    /**
     * Int constants for the icon layout chosen by the drawable setter; values() hands out a copy,
     * so callers cannot change ALL.
     */
    static final class IconPosition {

        public static final int NONE = 1;
        public static final int BOTH = 2;
        public static final int LEFT = 3;
        public static final int RIGHT = 4;

        private static final int[] ALL = new int[]{NONE, BOTH, LEFT, RIGHT};

        public static int[] values() {
            return ALL.clone();
        }

        protected IconPosition() {
        }
    }
}
