package nl.quanobex.android.barcodescanner.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import nl.quanobex.android.barcodescanner.camera.CameraManager;

/**
 * Surface for the camera preview; opens the driver when the surface is created and sizes itself
 * and the overlay to the camera's overlay size.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

    private final static String TAG = CameraPreviewView.class.getSimpleName();
    private int previewGravity = Gravity.CENTER;

    private final SurfaceHolder holder;
    private final CameraManager cameraManager;

    public CameraPreviewView(Context context, ViewfinderView viewfinder) {
        super(context);

        holder = getHolder();
        holder.addCallback(this);

        // Requires CameraManager.createInstance to have run first, otherwise this field is null.
        cameraManager = CameraManager.instance;
        cameraManager.setViewfinderView(viewfinder);
    }

    /**
     * Called immediately before the layout phase.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Check if the camera parameters have changed.
        if (cameraManager.cameraParametersChanged(width, height)) {
            // Retrieve the view parameters for the camera preview view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(cameraManager.getOverlaySize().x, cameraManager.getOverlaySize().y);
            // The same params object is shared by preview and viewfinder, so both stay the same
            // size and aligned.
            layoutParams.gravity = previewGravity;

            // Set the layout parameters for the camera preview view.
            setLayoutParams(layoutParams);

            // Set the layout parameters for the overlay view.
            cameraManager.getViewfinderView().setLayoutParams(layoutParams);

            // Restart scanner when parameters change.
            cameraManager.startHandler();
        }
    }


    /**
     * Release the camera resources when the Activity is closed.
     */
    public void releaseCamera() {
        // The handler is stopped before the driver is closed, so it no longer uses the camera once
        // it is closed.
        cameraManager.stopHandler();
        cameraManager.closeDriver();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            // Uses the holder from the constructor, which is the same one passed to this callback.
            cameraManager.openDriver(this.holder);
            Log.d(TAG, "Camera preview started.");
        }
     }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        synchronized (this) {
            // The handler is stopped before the driver is closed; surfaceCreated opens it again.
            cameraManager.stopHandler();
            cameraManager.closeDriver();
            Log.d(TAG, "Camera preview stopped.");
        }
    }

    /**
     * @param gravity any of the constants {@link Gravity#CENTER}, {@link Gravity#LEFT}, {@link Gravity#RIGHT}, {@link Gravity#TOP} and {@link Gravity#BOTTOM}.
     */
    public void setGravity(int gravity) {
        // Takes effect the next time surfaceChanged sees changed camera parameters, because that
        // is when the layout params are rebuilt.
        previewGravity = gravity;
        requestLayout();
    }

}
