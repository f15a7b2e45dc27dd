/*
 * Base fragment that starts a QR-code scan activity, stores the scanned display value in
 * barcodeValue when the scan succeeds, and then hands control to the subclass through
 * onBarcodeResult. Subclasses call scanBarcode to begin, read barcodeValue in their callback, and
 * may override isValid and clearBarcode.
 */
package br.com.ralratro.frameworknepos;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import br.com.ralratro.frameworknepos.analytics.EventReporter;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

public abstract class BarcodeFragment extends Fragment {

    /**
     * Holds the last scanned value. Only a successful scan result sets it, and clearBarcode resets
     * it to an empty string.
     */
    protected String barcodeValue;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001 is handled, which is the code scanBarcode uses. A cancelled scan
        // or a null intent leaves barcodeValue unchanged.
        if (requestCode == 1001 && resultCode == CommonStatusCodes.SUCCESS && data != null) {
            Barcode barcode = data.getParcelableExtra("Barcode");
            this.barcodeValue = barcode.displayValue;
            this.onBarcodeResult();
        }
    }

    /**
     * Chama a activity que faz a leitura do codigo de barras.
     */
    public final void scanBarcode() {
        EventReporter.reportEvent(this.getContext(),
                this.getString(R.string.ga_estacionamento),
                this.getString(R.string.ga_escanear_cartao),
                null,
                this.barcodeValue);

        Intent intent = new Intent(this.getActivity().getApplicationContext(), BarcodeActivity.class);
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);

        intent.putExtra("BarcodeFormat", Barcode.QR_CODE);

        intent.putExtra("BarcodeMessage", this.getString(R.string.ep_aponte_camera_barcode));
        startActivityForResult(intent, 1001);
    }

    protected boolean isValid(String valor) {

        return true;
    }

    protected void clearBarcode() {
        this.barcodeValue = "";
    }

    /**
     * Runs right after barcodeValue has been replaced by a successful scan.
     */
    protected abstract void onBarcodeResult();

}
