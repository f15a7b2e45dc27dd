/*
 * Shows a camera preview, runs a barcode detector on it and returns the first barcode whose
 * on-screen box lies fully inside a centered square frame. Intent extras AutoFocus, UseFlash and
 * BarcodeFormat configure the camera and detector, and BarcodeMessage fills an optional help
 * panel. onCreate sizes the overlay and builds the camera source through startCamera, either at
 * once or from onRequestPermissionsResult once permission is granted. onResume and
 * onConfigurationChanged start the preview through checkPlayServicesAndStart, onPause stops it and
 * onDestroy releases the preview's source. The detector calls receiveDetections, which shares the
 * box-edge fields with a UI-thread runnable that places four corner markers.
 */
package br.com.ralratro.frameworknepos;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import br.com.ralratro.frameworknepos.barcode.BarcodeGraphic;
import br.com.ralratro.frameworknepos.barcode.CameraSource;
import br.com.ralratro.frameworknepos.barcode.CameraSourcePreview;
import br.com.ralratro.frameworknepos.barcode.GraphicOverlay;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.File;
import java.io.IOException;

public final class BarcodeActivity extends ThemedActivity implements Detector.Processor<Barcode> {
    /**
     * Built only by startCamera, so it stays null until camera permission is granted, and it is
     * set back to null when the preview fails to start.
     */
    private CameraSource cameraSource;
    private CameraSourcePreview preview;
    /**
     * Passed to BarcodeGraphic so detector coordinates can be mapped onto this view, and handed to
     * the preview on start.
     */
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    /**
     * The square frame whose view bounds form the acceptance region for a detected code.
     */
    private ImageView delimitador;
    ImageView pontoRectBracode1;
    ImageView pontoRectBracode2;
    ImageView pontoRectBracode3;
    ImageView pontoRectBracode4;
    /**
     * Last mapped box edges, written on the detector callback and read later by the UI runnable,
     * which therefore draws whatever values are current when it runs.
     */
    float top;
    float left;
    float right;
    float bottom;
    /**
     * Shading strips around the frame, sized by adjustOverlayLayout.
     */
    private ImageView layoutFundoTop;
    private ImageView layoutFundoRight;
    private ImageView layoutFundoBottom;
    private ImageView layoutFundoLeft;

    /**
     * Matched in onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.barcode_leitor);

        preview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);
        delimitador = findViewById(R.id.delimitador);
        layoutFundoTop = findViewById(R.id.layoutFundoTop);
        layoutFundoRight = findViewById(R.id.layoutFundoRight);
        layoutFundoBottom = findViewById(R.id.layoutFundoBottom);
        layoutFundoLeft = findViewById(R.id.layoutFundoLeft);

        // Sizes the frame and strips for the orientation at creation, before any camera work.
        adjustOverlayLayout(getResources().getConfiguration().orientation);

        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        // With no BarcodeFormat extra the detector looks for every format.
        int barcodeFormat = getIntent().getIntExtra("BarcodeFormat", Barcode.ALL_FORMATS);
        String barcodeMessage = getIntent().getStringExtra("BarcodeMessage");

        if(barcodeMessage != null)
        {
            findViewById(R.id.ajudaView).setVisibility(View.VISIBLE);
            TextView mensagemTextView = findViewById(R.id.mensagemTextView);
            mensagemTextView.setText(barcodeMessage);
        }

        // Without permission cameraSource stays null, and checkPlayServicesAndStart skips the
        // preview until startCamera has built a source.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(rc == PackageManager.PERMISSION_GRANTED)
        {
            startCamera(autoFocus, useFlash, barcodeFormat);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resizes the frame for the new orientation, then stops the preview and starts it again
        // through checkPlayServicesAndStart.
        adjustOverlayLayout(newConfig.orientation);

        if (preview != null)
            preview.stop();

        checkPlayServicesAndStart();
    }

    /**
     * Only builds the detector and camera source; the preview is started elsewhere.
     */
    private void startCamera(boolean autoFocus, boolean useFlash, int barcodeFormat)
    {
        Context context = getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(barcodeFormat)
                .build();
        // Routes every detection result to receiveDetections on this activity.
        barcodeDetector.setProcessor(this);

        // A non-operational detector is still used to build the source; the code only logs and, if
        // storage is low, shows a toast.
        if(!barcodeDetector.isOperational())
        {
            Log.w("Barcode-reader", "Detector dependencies are not yet available.");
            if(hasLowStorage())
            {
                Toast.makeText(this, R.string.erro_sem_espaco, Toast.LENGTH_LONG).show();
            }
        }

        CameraSource.Builder cameraBuilder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacingBack()
                .setRequestedPreviewSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
                .useDefaultFps();
        if(Build.VERSION.SDK_INT >= 14)
        {
            // A null focus mode is passed when autoFocus is off.
            String focusMode = autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null;
            cameraBuilder.setFocusMode(focusMode);
        }
        // The torch mode is requested only when UseFlash is true; otherwise null is passed.
        String flashMode = useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null;
        cameraSource = cameraBuilder.setFlashMode(flashMode).build();
    }

    @Override
    protected final void onResume() {
        super.onResume();
        checkPlayServicesAndStart();
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Stops the preview but keeps cameraSource, so onResume can start it again.
        if (preview != null)
            preview.stop();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Releases the source held by the preview and clears that field; the activity's own
        // cameraSource field is left as it is.
        if (preview != null && preview.cameraSource != null)
        {
            preview.cameraSource.release();
            preview.cameraSource = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode != RC_HANDLE_CAMERA_PERM)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array counts as a denial, like an explicit refusal.
        if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // The extras are read again because onCreate does not keep them in fields.
            boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
            boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
            int barcodeFormat = getIntent().getIntExtra("BarcodeFormat", Barcode.ALL_FORMATS);
            startCamera(autoFocus, useFlash, barcodeFormat);
            return;
        }
        else
        {
            // On denial, tapping OK finishes the activity without setting a result.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(R.string.sem_permissao_camera)
                    .setPositiveButton(R.string.ok, listener)
                    .show();
        }
    }

    /**
     * Only the item at keyAt(0) is considered, so when several codes are seen the others are
     * ignored.
     */
    public final void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() > 0)
        {
            Barcode thisCode = barcodes.get(barcodes.keyAt(0));

            // The graphic is used only for its coordinate mapping; it is never added to the
            // overlay.
            BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
            if(thisCode != null)
            {
                RectF rect = new RectF(thisCode.getBoundingBox());

                // Horizontal edges go through translateX and vertical edges through scaleY before
                // being compared with the frame's view bounds.
                this.left = graphic.translateX(rect.left);
                this.bottom = graphic.scaleY(rect.bottom);
                this.top = graphic.scaleY(rect.top);
                this.right = graphic.translateX(rect.right);

                // getTop, getBottom, getLeft and getRight give the frame's position inside its
                // parent layout.
                int delimitadorBottom = delimitador.getBottom();
                int delimitadorTop = delimitador.getTop();

                int delimitadorLeft = delimitador.getLeft();
                int delimitadorRight = delimitador.getRight();


                // Looked up on every detection; they may be null, which the runnable checks before
                // each use.
                pontoRectBracode1 = findViewById(R.id.pontoRectBracode1);
                pontoRectBracode2 = findViewById(R.id.pontoRectBracode2);
                pontoRectBracode3 = findViewById(R.id.pontoRectBracode3);
                pontoRectBracode4 = findViewById(R.id.pontoRectBracode4);

                // View changes must run on the UI thread, while detections arrive on the
                // detector's thread.
                runOnUiThread(new Runnable() {
                    public final void run() {
                        if(pontoRectBracode1 != null)
                        {
                            pontoRectBracode1.setX(left);
                            pontoRectBracode1.setY(top);
                            pontoRectBracode1.setVisibility(View.VISIBLE);
                            pontoRectBracode1.bringToFront();
                        }
                        if(pontoRectBracode2 != null)
                        {
                            pontoRectBracode2.setX(right);
                            pontoRectBracode2.setY(top);
                            pontoRectBracode2.setVisibility(View.VISIBLE);
                            pontoRectBracode2.bringToFront();
                        }
                        if(pontoRectBracode3 != null)
                        {
                            pontoRectBracode3.setX(left);
                            pontoRectBracode3.setY(bottom);
                            pontoRectBracode3.setVisibility(View.VISIBLE);
                            pontoRectBracode3.bringToFront();
                        }
                        if(pontoRectBracode4 != null)
                        {
                            pontoRectBracode4.setX(right);
                            pontoRectBracode4.setY(bottom);
                            pontoRectBracode4.setVisibility(View.VISIBLE);
                            pontoRectBracode4.bringToFront();
                        }
                    }
                });

                // Only accept the code once it lies entirely inside the delimiter frame
                if(left >= delimitadorLeft && right <= delimitadorRight && top >= delimitadorTop && bottom <= delimitadorBottom)
                {
                    // The caller receives the Barcode under the "Barcode" extra with
                    // CommonStatusCodes.SUCCESS as the result code.
                    Intent data = new Intent();
                    data.putExtra("Barcode", thisCode);
                    setResult(CommonStatusCodes.SUCCESS, data);
                    finish();
                }


            }


        }
        else
        {
            // With nothing detected, every marker that was found is hidden.
            runOnUiThread(new Runnable() {
                public final void run() {
                    if(pontoRectBracode1 != null)
                    {
                        pontoRectBracode1.setVisibility(View.GONE);
                    }
                    if(pontoRectBracode2 != null)
                    {
                        pontoRectBracode2.setVisibility(View.GONE);
                    }
                    if(pontoRectBracode3 != null)
                    {
                        pontoRectBracode3.setVisibility(View.GONE);
                    }
                    if(pontoRectBracode4 != null)
                    {
                        pontoRectBracode4.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Detector.Processor callback; nothing is freed here, and the camera is released in onDestroy.
     */
    public final void release() {}

    private void checkPlayServicesAndStart() {
        // When Play services report a problem, an error dialog is shown and cancelling it finishes
        // the activity; the preview start below is still attempted.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if(code != ConnectionResult.SUCCESS)
        {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9001);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    finish();
                }
            };
            dialog.setOnCancelListener(cancelListener);
            dialog.show();
        }

        // Does nothing while cameraSource is null, as before permission is granted or after a
        // failed start.
        if(cameraSource != null)
        {
            try
            {
                preview.start(cameraSource, graphicOverlay);
            }
            catch(IOException e)
            {
                // After a failed start the source is released and cleared, so later calls skip the
                // preview unless startCamera builds a new source.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    private void adjustOverlayLayout(int orientation)
    {
        int alturaPixels = getResources().getDisplayMetrics().heightPixels;
        int larguraPixels = getResources().getDisplayMetrics().widthPixels;

        // The shorter side is the width in portrait and the height in landscape.
        int tamanhoDelimitador = larguraPixels;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            tamanhoDelimitador = alturaPixels;
        }

        // The square frame takes four fifths of the shorter screen side
        tamanhoDelimitador = (tamanhoDelimitador / 5) * 4;

        RelativeLayout.LayoutParams layoutDelimitador = (RelativeLayout.LayoutParams) delimitador.getLayoutParams();
        layoutDelimitador.width = tamanhoDelimitador;
        layoutDelimitador.height = tamanhoDelimitador;
        delimitador.setLayoutParams(layoutDelimitador);

        delimitador.bringToFront();

        // Example for a 1080x1920 portrait screen: frame 864, top and bottom strips (1920-864)/2 =
        // 528 high, side strips (1080-864)/2 = 108 wide and 864 high.
        int alturaFaixaTopo = (getResources().getDisplayMetrics().heightPixels - tamanhoDelimitador) / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutFundoTop.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.height = alturaFaixaTopo;
        layoutFundoTop.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) layoutFundoRight.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Side strips are vertically centered and as tall as the frame, so they fill the gap
        // between the top and bottom strips.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.width = (getResources().getDisplayMetrics().widthPixels - tamanhoDelimitador) / 2;
        layoutParams.height = tamanhoDelimitador;
        layoutFundoRight.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) layoutFundoBottom.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.height = (getResources().getDisplayMetrics().heightPixels - tamanhoDelimitador) / 2;
        layoutFundoBottom.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) layoutFundoLeft.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.width = (getResources().getDisplayMetrics().widthPixels - tamanhoDelimitador) / 2;
        layoutParams.height = tamanhoDelimitador;
        layoutFundoLeft.setLayoutParams(layoutParams);

    }


    // Storage counts as low when at most 10% of the cache volume is free
    private boolean hasLowStorage() {
        File file = getCacheDir();
        long fileUsableSpace = file.getUsableSpace();
        long fileTotalSpace = file.getTotalSpace();
        // Integer percent, truncated: 5 GB usable of 64 GB gives 500/64 = 7, which counts as low;
        // 10.9 percent truncates to 10 and also counts as low.
        long value = fileUsableSpace * 100 / fileTotalSpace;
        return value <= 10;
    }
}
