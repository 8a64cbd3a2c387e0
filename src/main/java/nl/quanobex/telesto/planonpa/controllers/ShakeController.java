package nl.quanobex.telesto.planonpa.controllers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;

/**
 * Controller for handling shake events on-screen. It keeps track of sensor
 * values and will only call for an actual shake event if the delta between
 * sensor values is greater than {@link #SHAKE_TRESHOLD} and resets to false
 * once the delta has decreased to under {@link #RESET_TRESHOLD}.
 */
public class ShakeController implements SensorEventListener {

    /* Private Constants */
    private static final float SHAKE_TRESHOLD = 25.0f;
    /**
     * Hysteresis gap: a shake fires once above 25 and cannot fire again until the force drops
     * below 10, so one long shake yields a single event.
     */
    private static final float RESET_TRESHOLD = 10.0f;
    private static final float NOISE = 2.0f;

    /* Private Members */
    private final BasePlanonActivity activity;
    /**
     * Start at zero, so the first reading compares against the origin and can report a large force
     * at once.
     */
    private float lastX, lastY, lastZ;
    private boolean shakeHandled = false;

    /**
     * Creates an instance of {@link ShakeController}. Will use the provided
     * Activity's {@link BasePlanonActivity#handleShakeEvent()} method when a
     * shake event has been detected.
     * 
     * @param context
     *            Context in which this instance of the {@link ShakeController}
     *            was created.
     * @param activity
     *            Activity whose {@link BasePlanonActivity#handleShakeEvent()}
     *            method will be called once a shake event was detected.
     */
    public ShakeController(Context context, BasePlanonActivity activity) {
        this.activity = activity;
    }

    /**
     * Checks the given {@link SensorEvent} for a possible shake. Will handle
     * the shake based on the {@link #SHAKE_TRESHOLD} and {@link #RESET_TRESHOLD}
     * values set.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = Math.abs(x - lastX);
        float deltaY = Math.abs(y - lastY);
        float deltaZ = Math.abs(z - lastZ);

        // Per-axis jitter under 2 counts as zero before the force is combined, so small tremors
        // add nothing to the magnitude.
        if (deltaX < NOISE) deltaX = 0f;
        if (deltaY < NOISE) deltaY = 0f;
        if (deltaZ < NOISE) deltaZ = 0f;

        // Euclidean length of the change vector; for example deltas of 15, 20 and 0 give a force
        // of 25, which is not above the threshold.
        float force = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ));

        // The latch is set even when the activity has shake events disabled, so a shake made while
        // disabled still needs to settle before another can fire.
        if (force > SHAKE_TRESHOLD && !shakeHandled) {
            shakeHandled = true;
            if (activity.isShakeEventEnabled()) {
                activity.handleShakeEvent();
            }
        } else if (force < RESET_TRESHOLD && shakeHandled) {
            shakeHandled = false;
        }

        // The previous values are updated on every event, so the deltas always measure change
        // between consecutive readings.
        lastX = x;
        lastY = y;
        lastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
