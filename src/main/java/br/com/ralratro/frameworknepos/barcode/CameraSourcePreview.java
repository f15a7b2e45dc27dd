/*
 * Hosts a SurfaceView that fills this view and starts a CameraSource on it once start() has been
 * called and the surface exists, in either order. After starting, it gives the GraphicOverlay the
 * preview size with width and height swapped to match the screen orientation. stop() stops the
 * camera but keeps the source, so start can be called again.
 */
package br.com.ralratro.frameworknepos.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView that fills this view. The camera is started once both
 * start() was called and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared by stop or after a successful start. Together with surfaceAvailable
     * it decides whether startIfReady opens the camera.
     */
    private boolean startRequested;
    /**
     * Tracks the surface's lifetime. The camera can only be started while this is true.
     */
    private boolean surfaceAvailable;
    private GraphicOverlay overlay;

    /**
     * Assigned on the first start call, and null before it, which stop checks for.
     */
    public CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // A failure here is only logged, because a surface callback cannot throw
                    // IOException.
                    Log.e(TAG, "Não foi possível iniciar a câmera.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        // If the surface already exists the camera starts now; otherwise surfaceCreated starts it
        // later.
        startRequested = true;
        startIfReady();
    }

    /**
     * Stops the camera without releasing the source; start may be called again.
     */
    public void stop() {
        // Cleared first, so a surface created afterwards does not restart the camera.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());

            // Frames are turned upright for the detector, so in portrait the preview's long side
            // is its height.
            int longSide = Math.max(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
            int shortSide = Math.min(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // In portrait the overlay gets the short side as width, so a 1280x720 preview is
                // reported as 720 wide and 1280 high. Landscape keeps 1280x720.
                overlay.setCameraInfo(shortSide, longSide, cameraSource.getCameraFacing());
            } else {
                overlay.setCameraInfo(longSide, shortSide, cameraSource.getCameraFacing());
            }
            // Cleared after starting, so recreating the surface does not start the camera again
            // without a new start call.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The surface fills this view's whole bounds, given in local coordinates.
        surfaceView.layout(0, 0, right - left, bottom - top);
    }
}
