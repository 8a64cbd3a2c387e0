package nl.quanobex.android.barcodescanner;

/**
 * Receives the text of each barcode the scanner decodes. Called on the UI thread, once per
 * decode; whether scanning goes on afterwards depends on the scanner's auto-restart mode.
 */
public interface IScanResultListener {

    /**
     * @param result the decoded text of the barcode.
     */
    void onScanResult(String result);
}
