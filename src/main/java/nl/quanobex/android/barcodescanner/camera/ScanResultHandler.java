package nl.quanobex.android.barcodescanner.camera;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import nl.quanobex.android.barcodescanner.IScanResultListener;

/**
 * Runs on the UI thread: takes the decode thread's results, vibrates, hands the text to the scan
 * result listener and, in auto-restart mode, resumes scanning after the restart delay.
 */
public final class ScanResultHandler extends Handler {

    private static final String TAG = ScanResultHandler.class.getSimpleName();

    static final int DECODE_SUCCEEDED = 1;
    static final int DECODE_FAILED = 2;
    static final int RESTART_SCANNER = 3;
    static final int AUTO_FOCUS = 4;

    /**
     * Default pause before scanning resumes after a result, so the code that was just read is not
     * reported again at once.
     */
    private static final int DEFAULT_RESTART_DELAY = 2000;

    private final CameraManager cameraManager;
    private final Context context;

    private IScanResultListener scanResultListener;
    private int vibrateTime = 0;
    private int restartDelay = DEFAULT_RESTART_DELAY;
    private boolean autoRestart = true;

    ScanResultHandler(CameraManager cameraManager, Context context) {
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;
        this.context = context;
    }

    /**
     * @param time amount of time in msec to vibrate once a barcode is scanned (0 is none).
     */
    public void setVibrateTime(int time) {
        this.vibrateTime = Math.max(0, time);
    }

    /**
     * @param delay msec between a scan result and the restart of the scanner in auto-restart mode.
     */
    public void setRestartDelay(int delay) {
        this.restartDelay = Math.max(0, delay);
    }

    /**
     * @param autoRestart whether scanning resumes by itself after a scan result.
     */
    public void setAutoRestart(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    void setScanResultListener(IScanResultListener scanResultListener) {
        this.scanResultListener = scanResultListener;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                // A result of a frame taken before the scanner was stopped is dropped.
                if (cameraManager.onFrameDecoded(message.arg1, true)) {
                    deliver((String) message.obj);
                }
                break;
            case DECODE_FAILED:
                cameraManager.onFrameDecoded(message.arg1, false);
                break;
            case RESTART_SCANNER:
                cameraManager.resumeScanning();
                break;
            case AUTO_FOCUS:
                cameraManager.requestAutoFocus();
                break;
            default:
                break;
        }
    }

    private void deliver(String text) {
        Log.d(TAG, "Barcode scanned.");
        vibrate();

        if (scanResultListener != null) {
            scanResultListener.onScanResult(text);
        }

        // Read after the listener has run, because the listener may switch auto-restart off.
        if (autoRestart) {
            cameraManager.restartScannerAfterDelay(restartDelay);
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrate() {
        if (vibrateTime <= 0) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateTime, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(vibrateTime);
            }
        } catch (SecurityException e) {
            // No VIBRATE permission: the scan result is still delivered.
            Log.w(TAG, "Cannot vibrate", e);
        }
    }
}
