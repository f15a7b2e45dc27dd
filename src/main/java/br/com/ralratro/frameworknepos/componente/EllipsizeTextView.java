/*
 * TextView that does its own end truncation: it keeps the untruncated text in fullText and, on the
 * next draw after the text or maxLines change, lays the text out with StaticLayout, cuts it after
 * the last allowed line, drops trailing words until the text plus "..." fits, and shows that
 * result. needsEllipsize marks pending work, and updatingText stops the truncated text written
 * back by onDraw from replacing fullText.
 */
package br.com.ralratro.frameworknepos.componente;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that ends the text with an ellipsis when it has more lines than the maximum.
 */
public class EllipsizeTextView extends AppCompatTextView {

    private final List<Object> listeners = new ArrayList<Object>();

    private boolean ellipsized = false;
    private boolean needsEllipsize;
    private boolean updatingText;
    private String fullText;
    /**
     * -1 means no line limit. onDraw skips truncation for that value. Starts from what the
     * superclass constructor set, since its setMaxLines call runs before this initializer.
     */
    private int maxLines = super.getMaxLines();

    /**
     * Copied in setLineSpacing so buildLayout measures with the same spacing the view draws with.
     */
    private float spacingMultiplier = 1f;
    private float spacingAdd = 0;

    public EllipsizeTextView(Context context) {
        super(context);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        needsEllipsize = true;
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        this.spacingAdd = add;
        this.spacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!updatingText) {
            fullText = text.toString();
            needsEllipsize = true;
        }
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (needsEllipsize) {
            // The base class's own ellipsizing is switched off here; calls to the setEllipsize
            // override are ignored, so only this path reaches it.
            super.setEllipsize(null);
            int maxLines = getMaxLines();
            String text = fullText;
            boolean ellipsized = false;
            if (maxLines != -1) {
                Layout layout = buildLayout(text);
                if (layout.getLineCount() <= maxLines) {
                    text = fullText;
                } else {
                    // Character offset just after the last allowed line. Example: maxLines 2,
                    // lines ending at 18, 37 and 50: the first 37 characters are kept, then
                    // trimmed.
                    int maxLineEnd = layout.getLineEnd(maxLines - 1);
                    text = fullText.substring(0, maxLineEnd).trim();
                    // Drop words until the text with the ellipsis fits in the maximum lines
                    while (buildLayout(text + "...").getLineCount() > maxLines) {
                        int lastSpace = text.lastIndexOf(' ');
                        // A single word with no space cannot be shortened further; the loop stops
                        // and the ellipsis is appended even if the result still exceeds maxLines.
                        if (lastSpace == -1) {
                            break;
                        }
                        text = text.substring(0, lastSpace);
                    }
                    text += "...";
                    ellipsized = true;
                }
            }
            // setText runs only when the shown text differs, with updatingText raised so
            // onTextChanged keeps fullText; finally lowers the flag even if setText throws.
            if (!text.equals(getText())) {
                updatingText = true;
                try {
                    setText(text);
                } finally {
                    updatingText = false;
                }
            }

            needsEllipsize = false;
            if (ellipsized != this.ellipsized) {
                this.ellipsized = ellipsized;
                for (Object listener : listeners) {
                }
            }
        }
        super.onDraw(canvas);
    }

    private Layout buildLayout(String text) {
        // Width is the content width, so the result depends on the view having been laid out;
        // onDraw calls this only after layout.
        return new StaticLayout(text, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
    }

}
