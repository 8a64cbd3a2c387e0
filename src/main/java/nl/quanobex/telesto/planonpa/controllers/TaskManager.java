package nl.quanobex.telesto.planonpa.controllers;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.ImageTask;
import nl.quanobex.telesto.planonpa.models.PnExceptionLocalizer;
import nl.quanobex.telesto.planonpa.utilities.Notifier;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.async.IResultHandler;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

/**
 * Singleton which manages all running tasks.
 */
public class TaskManager {

    public static final int SETTINGS_REQUEST_CODE = 1;
    public static final int QR_SCANNER_REQUEST_CODE = 2;
    public static final String PARAM_SESSION_EXPIRED = "SESSION_EXPIRED";
    public static final String IGNORE_REAUTHENTICATE = "IGNORE_REAUTHENTICATE";

    /**
     * Membership in this list decides whether a finished task may still reach its callback;
     * removing a task here is what suppresses its result after cancellation.
     */
    private final List<Task<?>> executingTaskList = new ArrayList<Task<?>>();
    private final Activity aContext;

    private TaskManager(final Activity aContext) {
        this.aContext = aContext;
    }

    private static TaskManager instance;

    /**
     * Creates Singleton instance of the TaskManager.
     *
     * @param aContext
     *            Context to manage tasks.
     */
    public static TaskManager createInstance(final Activity aContext) {
        // Every call replaces the previous instance, and its list of running tasks is dropped
        // without those tasks being cancelled.
        TaskManager.instance = new TaskManager(aContext);
        return TaskManager.instance;
    }

    /**
     * @return The singleton.
     */
    public static TaskManager getInstance() {
        return TaskManager.instance;
    }

    /**
     * Cancels all tasks currently managed by the {@link TaskManager}.
     */
    public void cancelAllTasks() {
        // Cancelling while iterating is only valid if cancel() never calls back into this list;
        // clear() runs after the loop for the same reason.
        for (final Task<?> task : this.executingTaskList) {
            task.cancel();
        }

        this.executingTaskList.clear();
    }

    /**
     * Cancels the given task as given as the parameter of this method. Removes
     * the {@link Task} from the underlying collection in this class.
     *
     * @param aTask
     *            The task to cancel.
     */
    public void cancelTask(final Task<?> aTask) {

        if (this.executingTaskList.contains(aTask)) {
            this.executingTaskList.remove(aTask);
            aTask.cancel();
        }
    }

    /**
     * Starts a {@link Task}, shows the given title and message through the
     * {@link Notifier} and attaches the given callback to the task.
     *
     * @param aTitle
     *            The title that will be shown.
     * @param aMsg
     *            The message which will be shown.
     * @param aTask
     *            The task to start asynchronously.
     * @param aCallback
     *            The method to call when the Task has completed.
     */
    public <T> void startTask(final String aTitle, final String aMsg, final Task<T> aTask, final ITaskResultCallback<T> aCallback) {

        if (aTitle != null && aMsg != null) {

            Notifier.update(aTitle, aMsg);
        } else if (aMsg != null) {

            Notifier.update(aMsg);
        }

        // With no active account, nothing is started and no callback is ever invoked, so callers
        // receive neither onComplete nor onError.
        if (PlanonAccountManager.getInstance().getActiveAccount() != null) {
            if (!((App) aContext.getApplication()).isOnline()) {
                Exception e = new Exception("No Wifi connection");
                Notifier.errorPopup(null, aContext.getString(R.string.text_error_no_connection), e);
                // The error has already been shown here, so the callback is told it was handled
                // locally.
                if (aCallback != null) aCallback.onError(e, true);
                return;
            }

            // Set new OnResultHandler, which will start the method provided in
            // the ITaskResultCallback interface as soon as the task has
            // finished.
            aTask.setOnResultHandler(new IResultHandler<Task<T>>() {

                @Override
                public void onComplete(final Task<T> task) {
                    XLog.reportRunningTime(aTask);

                    try {

                        // If the task was cancelled before it finished, it is no longer in the
                        // list and every branch below does nothing.
                        if (TaskManager.this.executingTaskList.contains(aTask)) {
                            // getResult() is what throws the task's failure, so it must run inside
                            // the try for the catch blocks to take effect.
                            final T result = task.getResult();

                            TaskManager.this.executingTaskList.remove(aTask);

                            // If this task was cancelled no callback will be
                            // called. If the given callback was null this is
                            // the method implementation's responsibility to
                            // handle succeeded or failed task completion.
                            if (aCallback != null) {
                                aCallback.onComplete(result);
                            }
                        }
                    } catch (PnNetworkException ne) {
                        if (TaskManager.this.executingTaskList.contains(aTask)) {

                            TaskManager.this.executingTaskList.remove(aTask);

                            final PnExceptionLocalizer<PnNetworkException> localizer = new PnExceptionLocalizer<PnNetworkException>(
                                    TaskManager.this.aContext, PnNetworkException.class);

                            String errorMsg = localizer.getLocalizedString(ne);
                            final PnNetworkException convertedException = new PnNetworkException(
                                    errorMsg, ne.ID);

                            // A timed-out cloud session wipes the stored session and login state
                            // and restarts the current activity; the early return means the
                            // callback gets no onError.
                            if (WebServiceData.getInstance().getCloudSession() != null && "SESSION_TIMED_OUT".equals(errorMsg)) {
                                // Tasks are removed from the list before the callback runs, so
                                // this clears only the other running tasks.
                                cancelAllTasks(); // Kill all active tasks
                                WebServiceData.getInstance().setCloudSession(null);
                                WebServiceData.getInstance().setLoginDetails(null);
                                WebServiceData.getInstance().setSuccessfulLogin(false);

                                Intent intent = TaskManager.this.aContext.getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra(PARAM_SESSION_EXPIRED, false);
                                // The no-animation override is applied both around finish() and
                                // around startActivity() so neither step shows a transition.
                                TaskManager.this.aContext.overridePendingTransition(0, 0);
                                TaskManager.this.aContext.finish();

                                TaskManager.this.aContext.overridePendingTransition(0, 0);
                                TaskManager.this.aContext.startActivity(intent);
                                return;
                            } else if (ne.statusCode == 148
                                    || (ne.statusCode == 9994
                                    && aCallback instanceof ImageTask && aTask.methodName == "getPictureOrIcon")) {

                                XLog.error("TaskManager.java - Error retrieving image: "
                                    + errorMsg);
                            } else {
                                Notifier.errorPopup(
                                        TaskManager.this.aContext
                                                .getString(R.string.title_errordialog_network_error),
                                        errorMsg, convertedException);
                            }

                            if (aCallback != null) {
                                aCallback.onError(convertedException, true);
                            }
                        }
                    } catch (PnResponseException e) {
                        if (TaskManager.this.executingTaskList.contains(aTask)) {
                            TaskManager.this.executingTaskList.remove(aTask);

                            // Only these two response-error cases show a popup; every other
                            // response error is passed on unhandled for the caller to deal with.
                            if (e.getMessage() != null && e.getMessage().startsWith("Appserver offline")) {
                                final PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<PnResponseException>(
                                        TaskManager.this.aContext, PnResponseException.class);

                                final String errorMsg = localizer.getLocalizedString(e);
                                final String title = TaskManager.this.aContext
                                        .getString(R.string.title_errordialog_network_error);

                                Notifier.errorPopup(title, errorMsg, e);
                                if (aCallback != null) aCallback.onError(e, true);

                            } else if (e.ID == 107) {
                                final PnExceptionLocalizer<PnResponseException> localizer = new PnExceptionLocalizer<PnResponseException>(
                                        TaskManager.this.aContext, PnResponseException.class);

                                Notifier.errorPopup(null, localizer.getLocalizedString(e), e);
                                if (aCallback != null) aCallback.onError(e, true);
                            } else {
                            	// if callback fails locally, it's the methods responsibility to handle the error
                                if (aCallback != null) aCallback.onError(e, false);
                            }
                        }
                    } catch (final Exception e) {
                        if (TaskManager.this.executingTaskList.contains(aTask)) {
                            TaskManager.this.executingTaskList.remove(aTask);

                            XLog.error("Fatal Error", e);
                            if (aCallback != null) aCallback.onError(e, false);
                        }
                    }
                }
            });

            // The task is registered before it runs, so a result that arrives immediately still
            // finds it in the list.
            this.executingTaskList.add(aTask);

            aTask.runTask();
            XLog.reportTaskStart(aTask);
        }
    }

    /**
     * Starts a {@link Task}, shows the given message through the
     * {@link Notifier} and attaches the given callback to the task.
     *
     * @param aMsg
     *            The message which will be shown.
     * @param aTask
     *            The task to start asynchronously.
     * @param aCallback
     *            The method to call when the Task has completed.
     */
    public <T> void startTask(final String aMsg, final Task<T> aTask, final ITaskResultCallback<T> aCallback) {
        startTask(null, aMsg, aTask, aCallback);
    }

    /**
     * Starts a {@link Task} and attaches the given callback to the task.
     *
     * @param aTask
     *            The task to start asynchronously.
     * @param aCallback
     *            The method to call when the Task has completed.
     */
    public <T> void startTask(final Task<T> aTask, final ITaskResultCallback<T> aCallback) {
        // With a null message, the four-argument method updates no notification.
        startTask(null, aTask, aCallback);
    }
}
