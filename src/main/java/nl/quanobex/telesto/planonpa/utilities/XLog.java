package nl.quanobex.telesto.planonpa.utilities;

import android.util.Log;

import nl.quanobex.telesto.webservice.async.Task;

/**
 * Static wrapper around {@link Log}. None of its methods throws: a null message is logged as
 * "null" and a failing logger is ignored.
 */
public final class XLog {

    private static final String DEFAULT_TAG = "planonpa";

    private static String tag = DEFAULT_TAG;
    /**
     * When false, debug messages are dropped; errors are always logged.
     */
    private static boolean debuggable = true;
    /**
     * Tag for task running times; null until enableTaskRunningtimeLogging is called, in which case
     * running times are debug messages.
     */
    private static String taskTag = null;
    private static int taskWarningTime;
    private static int taskErrorTime;

    private XLog() {
    }

    private static String text(String message) {
        return message != null ? message : "null";
    }

    private static String taskName(Task<?> task) {
        return task != null ? task.methodName : "null";
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable throwable) {
        if (!debuggable) {
            return;
        }
        try {
            if (throwable != null) {
                Log.d(tag, text(message), throwable);
            } else {
                Log.d(tag, text(message));
            }
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable throwable) {
        try {
            if (throwable != null) {
                Log.e(tag, text(message), throwable);
            } else {
                Log.e(tag, text(message));
            }
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }

    /**
     * Logs the running time of a finished task. With task time logging on, a time of at least the
     * error limit is logged as an error, at least the warning limit as a warning and any other
     * time as a debug message under the task tag.
     *
     * @param task The finished task; its runningTime is in milliseconds.
     */
    public static void reportRunningTime(Task<?> task) {
        final long time = task != null ? task.runningTime : 0;
        final String message = "Task " + taskName(task) + " took " + time + " ms";
        if (taskTag == null) {
            debug(message);
            return;
        }
        try {
            if (time >= taskErrorTime) {
                Log.e(taskTag, message);
            } else if (time >= taskWarningTime) {
                Log.w(taskTag, message);
            } else if (debuggable) {
                Log.d(taskTag, message);
            }
        } catch (Throwable ignored) {
            // Logging must never break the caller.
        }
    }

    /**
     * Logs that a task was started.
     *
     * @param task The started task.
     */
    public static void reportTaskStart(Task<?> task) {
        debug("Task " + taskName(task) + " started");
    }

    /**
     * Switches debug messages on or off.
     */
    public static void setDebuggable(boolean isDebuggable) {
        debuggable = isDebuggable;
    }

    /**
     * Sets the tag of all messages except task running times; null restores the default tag.
     */
    public static void setSpecificTag(String specificTag) {
        tag = specificTag != null ? specificTag : DEFAULT_TAG;
    }

    /**
     * Logs task running times under their own tag, with a warning from warningTime and an error
     * from errorTime milliseconds on.
     *
     * @param runningTimeTag The tag for running time messages.
     * @param warningTime    Running time in milliseconds from which a warning is logged.
     * @param errorTime      Running time in milliseconds from which an error is logged.
     */
    public static void enableTaskRunningtimeLogging(String runningTimeTag, int warningTime, int errorTime) {
        taskTag = runningTimeTag != null ? runningTimeTag : DEFAULT_TAG;
        taskWarningTime = warningTime;
        taskErrorTime = errorTime;
    }
}
