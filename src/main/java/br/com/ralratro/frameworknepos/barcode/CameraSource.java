package br.com.ralratro.frameworknepos.barcode;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Opens the device camera (android.hardware.Camera), shows its preview on a surface and hands the
 * preview frames to a Play Services detector, one at a time on a background thread. Frames that
 * arrive while the detector is still busy are dropped.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    private final Object cameraLock = new Object();

    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedPreviewWidth;
    private int requestedPreviewHeight;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private int rotation;
    private ExecutorService processingThread;
    private volatile boolean processingFrame;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacingBack() {
            cameraSource.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            return this;
        }

        /**
         * The supported preview size nearest to this one is used.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * Leaves the camera's own preview frame rate range in place.
         */
        public Builder useDefaultFps() {
            return this;
        }

        /**
         * null, or a mode the camera does not support, leaves the camera's focus mode alone.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        /**
         * null, or a mode the camera does not support, leaves the flash alone.
         */
        public Builder setFlashMode(String flashMode) {
            cameraSource.flashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the holder's surface. Does nothing if the camera
     * is already open.
     */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return;
            }

            int cameraId = findCameraId();
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                throw new IOException("Não foi possível abrir a câmera.", e);
            }

            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
            previewWidth = size.width;
            previewHeight = size.height;
            parameters.setPreviewSize(previewWidth, previewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            if (focusMode != null && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            if (flashMode != null && parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);
            setRotation(cameraId);

            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    processFrame(data);
                }
            });

            processingThread = Executors.newSingleThreadExecutor();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
    }

    /**
     * Stops the preview and closes the camera, so that other apps can use it. start may be called
     * again afterwards.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (processingThread != null) {
                processingThread.shutdown();
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and frees the detector. The source cannot be used afterwards.
     */
    public void release() {
        stop();
        detector.release();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1), as GraphicOverlay
     * expects.
     */
    public int getCameraFacing() {
        return facing;
    }

    private void processFrame(final byte[] data) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            if (processingFrame) {
                camera.addCallbackBuffer(data);
                return;
            }
            processingFrame = true;
            final int width = previewWidth;
            final int height = previewHeight;
            final int frameRotation = rotation;
            processingThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                .setTimestampMillis(System.currentTimeMillis())
                                .setRotation(frameRotation)
                                .build();
                        detector.receiveFrame(frame);
                    } catch (Throwable t) {
                        Log.e(TAG, "Erro ao processar o quadro da câmera", t);
                    } finally {
                        synchronized (cameraLock) {
                            processingFrame = false;
                            if (camera != null) {
                                camera.addCallbackBuffer(data);
                            }
                        }
                    }
                }
            });
        }
    }

    private int findCameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        throw new IOException("Câmera não encontrada.");
    }

    /**
     * Camera sizes are landscape, so the requested size is compared long side to long side.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        int longSide = Math.max(requestedPreviewWidth, requestedPreviewHeight);
        int shortSide = Math.min(requestedPreviewWidth, requestedPreviewHeight);
        Camera.Size best = sizes.get(0);
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - longSide) + Math.abs(size.height - shortSide);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview upright for the current display rotation (back camera) and keeps the
     * matching frame rotation for the detector: Frame.ROTATION_0..ROTATION_270 are 0..3.
     */
    private void setRotation(int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle = (info.orientation - degrees + 360) % 360;

        rotation = angle / 90;
        camera.setDisplayOrientation(angle);
    }
}
