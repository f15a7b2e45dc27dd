/*
 * Draws one detected barcode as a box with its raw value written at the box's bottom-left corner.
 * The box corners are mapped from preview coordinates to view coordinates through the overlay's
 * translateX and scaleY. Each new instance takes the next of three colours in turn.
 */
package br.com.ralratro.frameworknepos.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] colors = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };
    /**
     * Shared by all instances and advanced before use, so the first instance gets CYAN (0→1), the
     * next GREEN (1→2), then BLUE (2→0).
     */
    private static int colorIndex = 0;
    private Paint boxPaint;
    private Paint textPaint;
    /**
     * Volatile so that draw sees the most recent value written by another thread.
     */
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        colorIndex = (colorIndex + 1) % colors.length;
        int selectedColor = colors[colorIndex];

        boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(selectedColor);
        textPaint.setTextSize(36.0f);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Read once into a local, so one frame uses a single barcode even if the field changes
        // mid-draw.
        Barcode barcode = this.barcode;
        if (barcode == null) return;

        // x goes through translateX, which scales and, for the front camera, mirrors it; y is only
        // scaled. For example, with a width factor of 2 and a view width of 1080, x=100 maps to
        // 200 on the back camera and to 880 on the front camera.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = scaleY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = scaleY(rect.bottom);
        canvas.drawRect(rect, boxPaint);
        canvas.drawText(barcode.rawValue, rect.left, rect.bottom, textPaint);
    }
}
