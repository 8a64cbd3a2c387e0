package nl.quanobex.android.barcodescanner.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

import nl.quanobex.android.barcodescanner.IScanResultListener;
import nl.quanobex.android.barcodescanner.view.ViewfinderView;

/**
 * Owns the camera for the barcode scanner: opens it on the preview surface, sizes the preview,
 * feeds preview frames to a decode thread (ZXing) and hands results to the
 * {@link ScanResultHandler} on the UI thread.
 * <p>
 * All methods are called on the UI thread. One frame is decoded at a time; frames that arrive
 * while a decode runs are skipped. The camera is released when a new instance is created and by
 * {@link #closeDriver()}, which the screens that show a scanner call through releaseCamera.
 */
public final class CameraManager implements Camera.PreviewCallback {

    private static final String TAG = CameraManager.class.getSimpleName();

    /**
     * Preview sizes outside this range are too coarse to decode or too slow to decode per frame.
     */
    private static final int MIN_PREVIEW_PIXELS = 480 * 320;
    private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

    /**
     * Aspect ratios closer than this count as equal, and the larger preview size then wins.
     */
    private static final double ASPECT_TOLERANCE = 0.01;

    private static final long AUTO_FOCUS_INTERVAL = 2000L;

    /**
     * Sensor orientation assumed when the camera reports no information: the usual landscape
     * sensor of a phone.
     */
    private static final int DEFAULT_SENSOR_ORIENTATION = 90;

    private static final long DECODE_THREAD_JOIN_TIMEOUT = 500L;

    /**
     * The current scanner; each new BarcodeScannerView replaces it through createInstance.
     */
    public static CameraManager instance;

    private final Activity activity;
    private final ScanResultHandler scanResultHandler;

    private Camera camera;
    private int displayOrientation;

    /**
     * Preview frame size in camera (sensor) orientation, as the camera accepted it.
     */
    private Point previewSize;

    /**
     * On-screen size of the preview and the viewfinder, in display orientation.
     */
    private Point overlaySize;

    private ViewfinderView viewfinderView;

    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private FrameDecoder frameDecoder;

    private boolean previewing;
    private boolean scanning;
    private boolean frameInFlight;
    private boolean autoFocusEnabled;
    private boolean autoFocusing;
    private boolean released;

    /**
     * Counts scan sessions; a decode result that belongs to an earlier session is dropped.
     */
    private int generation;

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            autoFocusing = false;
            // Focuses again after a while, so a code moved closer or further away gets sharp.
            scanResultHandler.removeMessages(ScanResultHandler.AUTO_FOCUS);
            scanResultHandler.sendEmptyMessageDelayed(ScanResultHandler.AUTO_FOCUS, AUTO_FOCUS_INTERVAL);
        }
    };

    private CameraManager(Activity activity) {
        this.activity = activity;
        this.scanResultHandler = new ScanResultHandler(this, activity.getApplicationContext());
    }

    /**
     * Creates the singleton for the given activity and releases the camera of the previous one.
     *
     * @param activity the activity that shows the scanner.
     */
    public static void createInstance(Activity activity) {
        if (instance != null) {
            instance.release();
        }
        instance = new CameraManager(activity);
    }

    /**
     * @param scanResultListener receives the decoded text on the UI thread.
     */
    public void setScanResultListener(IScanResultListener scanResultListener) {
        scanResultHandler.setScanResultListener(scanResultListener);
    }

    /**
     * @return the handler that holds the vibrate time, restart delay and auto-restart mode.
     */
    public ScanResultHandler getScanResultHandler() {
        return scanResultHandler;
    }

    public void setViewfinderView(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * @return the on-screen size of the preview (and of the viewfinder over it), keeping the
     * preview's aspect ratio within the surface last passed to cameraParametersChanged.
     */
    public Point getOverlaySize() {
        if (overlaySize == null) {
            return new Point(0, 0);
        }
        return new Point(overlaySize);
    }

    /**
     * Opens the camera, if it is not open yet, and shows its preview on the given surface.
     */
    public void openDriver(SurfaceHolder holder) {
        if (released) {
            return;
        }
        if (camera == null) {
            camera = openCamera();
            if (camera == null) {
                return;
            }
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "Cannot show the camera preview.", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot show the camera preview.", e);
        }
    }

    /**
     * Stops scanning and the preview and releases the camera.
     */
    public void closeDriver() {
        stopHandler();
        if (camera != null) {
            try {
                camera.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "Releasing the camera failed.", e);
            }
            camera = null;
            Log.d(TAG, "Camera released.");
        }
        // A camera opened later is sized again for its surface.
        previewSize = null;
        overlaySize = null;
    }

    /**
     * Chooses the preview size for a surface of the given size.
     *
     * @return true when the preview and overlay must be laid out (again) and the handler started;
     * false when the surface already has the size this manager gave it and scanning runs.
     */
    public boolean cameraParametersChanged(int width, int height) {
        if (camera == null || width <= 0 || height <= 0) {
            return false;
        }

        // After the preview is given the overlay size, the surface reports that size back; it is
        // not a new area to fit into.
        if (previewSize != null && overlaySize != null && overlaySize.x == width && overlaySize.y == height) {
            return !previewing;
        }

        Point newPreviewSize = choosePreviewSize(width, height);
        if (previewSize == null || !previewSize.equals(newPreviewSize)) {
            applyParameters(newPreviewSize);
        }
        overlaySize = fitPreview(width, height);
        return true;
    }

    /**
     * Starts the preview and the decoding of preview frames.
     */
    public void startHandler() {
        if (camera == null) {
            return;
        }
        if (previewSize == null) {
            // Laid out without a surface size: the camera's current preview size is kept.
            applyParameters(null);
        }

        startDecodeThread();
        generation++;
        frameInFlight = false;

        try {
            camera.setPreviewCallback(this);
            if (!previewing) {
                camera.startPreview();
                previewing = true;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot start the camera preview.", e);
            return;
        }

        scanning = true;
        startAutoFocus();
    }

    /**
     * Stops decoding and the preview; the camera stays open.
     */
    public void stopHandler() {
        scanning = false;
        generation++;
        frameInFlight = false;
        scanResultHandler.removeMessages(ScanResultHandler.RESTART_SCANNER);
        scanResultHandler.removeMessages(ScanResultHandler.AUTO_FOCUS);

        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                if (autoFocusing) {
                    camera.cancelAutoFocus();
                }
                if (previewing) {
                    camera.stopPreview();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Stopping the camera preview failed.", e);
            }
        }
        autoFocusing = false;
        previewing = false;

        stopDecodeThread();
    }

    /**
     * Resumes decoding after the given delay (0 is at once), if the preview runs by then.
     */
    public void restartScannerAfterDelay(long delay) {
        scanResultHandler.removeMessages(ScanResultHandler.RESTART_SCANNER);
        scanResultHandler.sendEmptyMessageDelayed(ScanResultHandler.RESTART_SCANNER, Math.max(0L, delay));
    }

    /**
     * Stops decoding; the preview stays on screen.
     */
    public void stopScanner() {
        scanResultHandler.removeMessages(ScanResultHandler.RESTART_SCANNER);
        scanning = false;
        generation++;
        frameInFlight = false;
    }

    /**
     * Preview frames arrive here (on the UI thread, as the camera was opened there) and go to the
     * decode thread, one at a time.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        if (!scanning || frameInFlight || decodeHandler == null || data == null) {
            return;
        }

        // A frame that does not match the chosen preview size is skipped.
        final Point size = previewSize;
        if (size == null || !isFrameOfSize(data, size)) {
            return;
        }

        frameInFlight = true;
        final int frameGeneration = generation;
        final boolean tryRotated = displayOrientation % 180 != 0;
        final FrameDecoder decoder = frameDecoder;
        final Handler resultHandler = scanResultHandler;

        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                String text = decoder.decode(data, size.x, size.y, tryRotated);
                int what = text != null ? ScanResultHandler.DECODE_SUCCEEDED : ScanResultHandler.DECODE_FAILED;
                resultHandler.obtainMessage(what, frameGeneration, 0, text).sendToTarget();
            }
        });
    }

    /**
     * Called by the ScanResultHandler for each decoded frame.
     *
     * @return true when the result must be delivered; scanning then stops until it is restarted.
     */
    boolean onFrameDecoded(int frameGeneration, boolean found) {
        if (frameGeneration != generation) {
            // Taken before the scanner was stopped or restarted.
            return false;
        }
        frameInFlight = false;
        if (!found || !scanning) {
            return false;
        }
        scanning = false;
        return true;
    }

    void resumeScanning() {
        if (camera == null || !previewing) {
            return;
        }
        generation++;
        frameInFlight = false;
        scanning = true;
    }

    void requestAutoFocus() {
        if (camera == null || !previewing || !autoFocusEnabled || autoFocusing) {
            return;
        }
        try {
            autoFocusing = true;
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            // Some cameras refuse while busy; it is tried again later.
            autoFocusing = false;
            Log.w(TAG, "Auto focus failed.", e);
            scanResultHandler.sendEmptyMessageDelayed(ScanResultHandler.AUTO_FOCUS, AUTO_FOCUS_INTERVAL);
        }
    }

    private void startAutoFocus() {
        if (autoFocusEnabled && !autoFocusing) {
            requestAutoFocus();
        }
    }

    private void release() {
        released = true;
        closeDriver();
        scanResultHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the first back-facing camera, or the first camera when there is none.
     */
    private Camera openCamera() {
        int cameraId = -1;
        Camera.CameraInfo info = null;

        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo candidate = new Camera.CameraInfo();
            Camera.getCameraInfo(i, candidate);
            if (candidate.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                info = candidate;
                break;
            }
            if (cameraId < 0) {
                cameraId = i;
                info = candidate;
            }
        }

        Camera opened;
        try {
            opened = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            // In use by another app, or no permission.
            Log.e(TAG, "Cannot open the camera.", e);
            return null;
        }
        if (opened == null) {
            Log.e(TAG, "This device has no camera.");
            return null;
        }

        displayOrientation = computeDisplayOrientation(info);
        try {
            opened.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot turn the camera preview.", e);
        }
        Log.d(TAG, "Camera opened, display orientation " + displayOrientation + ".");
        return opened;
    }

    private int computeDisplayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int sensorOrientation = info != null ? info.orientation : DEFAULT_SENSOR_ORIENTATION;
        if (info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's image is mirrored.
            int result = (sensorOrientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Picks the supported preview size whose aspect ratio is closest to the surface's, preferring
     * the larger size among equals.
     */
    private Point choosePreviewSize(int surfaceWidth, int surfaceHeight) {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read the camera parameters.", e);
            return previewSize != null ? previewSize : new Point(surfaceWidth, surfaceHeight);
        }

        // Preview sizes are given in sensor orientation.
        boolean turned = displayOrientation % 180 != 0;
        double surfaceAspect = turned
                ? (double) surfaceHeight / surfaceWidth
                : (double) surfaceWidth / surfaceHeight;

        Point best = null;
        double bestDistortion = Double.MAX_VALUE;
        int bestPixels = 0;
        Point largest = null;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (largest == null || pixels > largest.x * largest.y) {
                    largest = new Point(size.width, size.height);
                }
                if (pixels < MIN_PREVIEW_PIXELS || pixels > MAX_PREVIEW_PIXELS) {
                    continue;
                }
                double distortion = Math.abs((double) size.width / size.height - surfaceAspect);
                boolean better = distortion < bestDistortion - ASPECT_TOLERANCE
                        || (Math.abs(distortion - bestDistortion) <= ASPECT_TOLERANCE && pixels > bestPixels);
                if (best == null || better) {
                    best = new Point(size.width, size.height);
                    bestDistortion = distortion;
                    bestPixels = pixels;
                }
            }
        }

        if (best == null) {
            Camera.Size current = parameters.getPreviewSize();
            if (current != null) {
                best = new Point(current.width, current.height);
            } else if (largest != null) {
                best = largest;
            } else {
                best = turned ? new Point(surfaceHeight, surfaceWidth) : new Point(surfaceWidth, surfaceHeight);
            }
        }
        return best;
    }

    /**
     * Sets the preview size (null keeps the current one), the NV21 frame format and a focus mode,
     * then reads back the preview size the camera accepted.
     */
    private void applyParameters(Point size) {
        if (previewing) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.w(TAG, "Stopping the camera preview failed.", e);
            }
            previewing = false;
        }

        try {
            Camera.Parameters parameters = camera.getParameters();
            if (size != null) {
                parameters.setPreviewSize(size.x, size.y);
            }

            List<Integer> formats = parameters.getSupportedPreviewFormats();
            if (formats != null && formats.contains(ImageFormat.NV21)) {
                parameters.setPreviewFormat(ImageFormat.NV21);
            }

            String focusMode = chooseFocusMode(parameters.getSupportedFocusModes());
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }

            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // Some cameras reject a combination; the preview then runs with their defaults.
            Log.w(TAG, "The camera refused the preview parameters.", e);
        }

        try {
            Camera.Parameters accepted = camera.getParameters();
            Camera.Size acceptedSize = accepted.getPreviewSize();
            previewSize = acceptedSize != null ? new Point(acceptedSize.width, acceptedSize.height) : size;
            String focusMode = accepted.getFocusMode();
            autoFocusEnabled = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                    || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
        } catch (RuntimeException e) {
            previewSize = size;
            autoFocusEnabled = false;
        }
    }

    private static String chooseFocusMode(List<String> supported) {
        if (supported == null) {
            return null;
        }
        if (supported.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (supported.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            return Camera.Parameters.FOCUS_MODE_AUTO;
        }
        if (supported.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            return Camera.Parameters.FOCUS_MODE_MACRO;
        }
        return null;
    }

    /**
     * @return the largest size with the preview's aspect ratio that fits the surface.
     */
    private Point fitPreview(int surfaceWidth, int surfaceHeight) {
        boolean turned = displayOrientation % 180 != 0;
        int previewWidth = turned ? previewSize.y : previewSize.x;
        int previewHeight = turned ? previewSize.x : previewSize.y;
        if (previewWidth <= 0 || previewHeight <= 0) {
            return new Point(surfaceWidth, surfaceHeight);
        }

        double scale = Math.min((double) surfaceWidth / previewWidth, (double) surfaceHeight / previewHeight);
        int width = Math.min(surfaceWidth, (int) Math.round(previewWidth * scale));
        int height = Math.min(surfaceHeight, (int) Math.round(previewHeight * scale));
        return new Point(Math.max(1, width), Math.max(1, height));
    }

    private static boolean isFrameOfSize(byte[] data, Point size) {
        int pixels = size.x * size.y;
        // A full NV21 frame, or its luminance plane alone.
        return data.length == pixels + pixels / 2 || data.length == pixels;
    }

    private void startDecodeThread() {
        if (decodeThread != null) {
            return;
        }
        decodeThread = new HandlerThread("BarcodeDecodeThread", Process.THREAD_PRIORITY_BACKGROUND);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        frameDecoder = new FrameDecoder();
    }

    private void stopDecodeThread() {
        if (decodeThread == null) {
            return;
        }
        decodeThread.quit();
        try {
            decodeThread.join(DECODE_THREAD_JOIN_TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        decodeThread = null;
        decodeHandler = null;
        frameDecoder = null;
    }
}
