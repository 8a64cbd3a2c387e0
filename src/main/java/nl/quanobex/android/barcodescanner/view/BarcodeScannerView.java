package nl.quanobex.android.barcodescanner.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.camera.CameraManager;

/**
 * Hosts the camera preview and the viewfinder overlay, and forwards scanner settings to the shared
 * CameraManager instance.
 */
public class BarcodeScannerView extends FrameLayout {

    /**
     * Remembers the requested auto-restart mode so restartScanMode can restore it after
     * stopScanMode has forced it off.
     */
    private boolean restartScanModeState = true;

    CameraPreviewView preview;

    public BarcodeScannerView(Activity context) {
        super(context);

        // Set background for camera view.
        setBackgroundColor(Color.BLACK);

        // Not in edit / designer mode.
        if (!isInEditMode()) {
            // Create singleton manager for handling camera / scanner logic.
            CameraManager.createInstance(context);

            ViewfinderView viewfinder = new ViewfinderView(context);

            // The preview registers this viewfinder with CameraManager, so the viewfinder must
            // exist before the preview is built.
            preview = new CameraPreviewView(context, viewfinder);
            addView(preview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Added after the preview so it is drawn on top of the camera image.
            addView(viewfinder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

    }

    public BarcodeScannerView(Activity context, AttributeSet attr) {
        super(context, attr);

        // Not in edit / designer mode.
        if (!isInEditMode()) {
            // Create singleton manager for handling camera / scanner logic.
            CameraManager.createInstance(context);

            ViewfinderView viewfinder = new ViewfinderView(context, attr);

            preview = new CameraPreviewView(context, viewfinder);
            addView(preview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(viewfinder, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * @param scanResultListener received scan result listener.
     */
    public void setOnScanResultListener(IScanResultListener scanResultListener) {

        // Relies on CameraManager.instance having been created by a constructor; in edit mode it
        // is not created here.
        CameraManager.instance.setScanResultListener(scanResultListener);
    }

    /**
     * @param gravity any of the constants {@link Gravity#CENTER}, {@link Gravity#LEFT}, {@link Gravity#RIGHT}, {@link Gravity#TOP} and {@link Gravity#BOTTOM}.
     */
    public void setCameraGravity(int gravity) {
        preview.setGravity(gravity);
    }

    /**
     * @param time amount of time to vibrate once a barcode is scanned (0 is none)
     */
    public void setVibrateTime(int time) {
        CameraManager.instance.getScanResultHandler().setVibrateTime(time);
    }

    /**
     * Determines how long it takes before the scanner is restarted after a barcode is scanned.
     *
     * @param delay in msec
     */
    public void setAutoRestartScanDelay(int delay) {

        CameraManager.instance.getScanResultHandler().setRestartDelay(delay);
    }

    /**
     * @param restartScan determines whether we want the scanner to automatically start after a scan.
     */
    public void setAutoRestartScanMode(boolean restartScan) {
        this.restartScanModeState = restartScan;
        // Applied at once as well as stored, so the change takes effect without a restart call.
        setAutoRestart(restartScan);
    }

    /**
     * Start or restart scanning for barcodes.
     */
    public void restartScanMode() {

        // A zero delay restarts the scanner straight away.
        CameraManager.instance.restartScannerAfterDelay(0);
        // Restores the stored mode, because stopScanMode sets the handler's auto-restart to false.
        setAutoRestart(this.restartScanModeState);
    }

    /**
     * Stops scanning for barcodes.
     */
    public void stopScanMode() {

        // Auto-restart is turned off before stopping so a pending result cannot start the scanner
        // again.
        setAutoRestart(false);
        CameraManager.instance.stopScanner();
    }

    private void setAutoRestart(boolean restartScanMode) {
        CameraManager.instance.getScanResultHandler().setAutoRestart(restartScanMode);
    }

    /**
     * Release the camera resources when the Activity is closed.
     */
    public void releaseCamera() {
        // Removing the preview destroys its surface, whose callback stops the camera handler and
        // closes the driver.
        removeView(preview);
    }
}
