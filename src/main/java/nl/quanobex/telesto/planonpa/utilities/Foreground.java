package nl.quanobex.telesto.planonpa.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the app is visible and tells its listeners when the app comes
 * to the foreground or goes to the background. Created once by the application with
 * {@link #init(Application)}.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    private final Application application;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Started and not yet stopped activities. When switching activities the next one starts
     * before the previous one stops, so this only drops to 0 when the app leaves the screen.
     */
    private int startedActivities = 0;
    private boolean foreground = false;

    private Foreground(Application application) {
        this.application = application;
    }

    /**
     * Creates the tracker for the application and registers it for activity lifecycle callbacks.
     * Calling it again for the same application returns the existing tracker.
     *
     * @param application The application to track.
     * @return The tracker.
     */
    public static Foreground init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * @return The tracker created by {@link #init(Application)}.
     * @throws IllegalStateException When init has not been called.
     */
    public static Foreground get() {
        if (instance == null) {
            throw new IllegalStateException("Foreground is not initialised; call init(Application) first");
        }
        return instance;
    }

    /**
     * Adds a listener; a listener that is already added is not added twice.
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (!foreground) {
            foreground = true;
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        // A rotation stops and restarts the activity; that does not count as leaving.
        if (startedActivities == 0 && foreground && !activity.isChangingConfigurations()) {
            foreground = false;
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Implemented by anyone who wants to know when the app comes to or leaves the foreground.
     */
    public interface Listener {
        /**
         * Called when the first activity of the app starts.
         */
        void onBecameForeground();

        /**
         * Called when the last started activity of the app stops.
         */
        void onBecameBackground();
    }
}
