package nl.quanobex.telesto.planonpa.controllers;

/**
 * Callback interface for a given task.
 * 
 * 
 * @param <T>
 *            The type of the result of the task which this callback will be
 *            added to.
 */
public interface ITaskResultCallback<T> {

    /**
     * Callback method which will be called by the {@link TaskManager} when the
     * task has been completed. It will also deliver its result (if there is
     * any). If the task has been canceled via the {@link TaskManager} this
     * callback method will not be called.
     * 
     * @param result
     *            The result which the task has returned to the
     *            {@link TaskManager}. May be null.
     */
    public void onComplete(T result);

    /**
     * Callback method which will be called by the {@link TaskManager} when
     * there was an error executing the given task. It will also deliver the
     * error itself. If the task has been canceled via the {@link TaskManager}
     * this callback method will not be called.
     * 
     * @param e
     *            The actual error which occurred. Never null.
     * @param handledLocally
     *            If true; assume this error has been handled by the
     *            {@link TaskManager}, otherwise the method implementor should
     *            still handle it locally.
     */
    public void onError(Throwable e, boolean handledLocally);
}
