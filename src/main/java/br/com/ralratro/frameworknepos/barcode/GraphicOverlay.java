/*
 * A view that draws a set of graphics over a camera preview, scaling preview coordinates to the
 * view's size. setCameraInfo records the preview size and camera facing. onDraw recomputes the
 * scale factors from the canvas size and then draws every graphic. clear, getFirstGraphic,
 * setCameraInfo and onDraw all hold one shared lock, so a reset or camera change cannot happen in
 * the middle of a frame.
 */
package br.com.ralratro.frameworknepos.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    /**
     * The scale factors stay at 1.0 until onDraw sees a non-zero preview size. They are written
     * only in onDraw and read by Graphic during the same locked draw.
     */
    private float widthScaleFactor = 1.0f;
    private int previewHeight;
    private float heightScaleFactor = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * A HashSet gives no fixed drawing order between graphics.
     */
    private Set<T> graphics = new HashSet<>();
    private T firstGraphic;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Private and reached only through translateX, so every horizontal mapping goes through
         * the mirroring check.
         */
        private float scaleX(float horizontal) {
            return horizontal * overlay.widthScaleFactor;
        }

        public final float scaleY(float vertical) {
            return vertical * overlay.heightScaleFactor;
        }

        // Mirrors the x coordinate for the front-facing camera.
        public final float translateX(float x) {
            // For the front camera x is scaled and then subtracted from the view width, for
            // example x=100 with factor 2 in a 1080-wide view gives 880.
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return overlay.getWidth() - scaleX(x);
            else
                return scaleX(x);
        }
    }

    public final void clear() {
        synchronized (lock) {
            graphics.clear();
            this.firstGraphic = null;
        }
        // Called after the lock is released; postInvalidate may be called from any thread, so the
        // redraw is requested without touching the view directly.
        postInvalidate();
    }

    public T getFirstGraphic() {
        synchronized (lock) {
            return firstGraphic;
        }
    }

    public final void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Skipped while either preview dimension is zero, which avoids a division by zero; the
            // factors then keep their previous values. For example, a 1080-wide canvas over a
            // 640-wide preview gives 1.6875.
            if ((previewWidth != 0) && (previewHeight != 0)) {
                widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
                heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
            }

            // Drawing happens while the lock is held, so each graphic's draw must not call back
            // into a locked method of this overlay from another thread and wait on it.
            for (Graphic graphic : this.graphics)
                graphic.draw(canvas);
        }
    }
}
