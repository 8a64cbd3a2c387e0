/*
 * Runs one ITaskable on the AsyncTask thread pool and reports back once it finishes. The inner
 * AsyncProcessor calls performAction in the background, times it and stores any exception.
 * onPostExecute then stores the result and calls the registered IResultHandler, and getResult
 * rethrows the stored exception. The static getTask factories build tasks from reflective method
 * calls or from named web service calls that decode a JSON response envelope.
 */
package nl.quanobex.telesto.webservice.async;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.interfaces.PnResponse;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceCall;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

public class Task<E> {

	private IResultHandler<Task<E>> onResult;
	private E result;
	private Exception error;
	private final ITaskable<E> handler;
	public long runningTime;
	public final String methodName;

	/**
	 * Created in the constructor and bound to this Task. An AsyncTask executes only once, so each
	 * Task is single-use as well.
	 */
	private final Task<E>.AsyncProcessor active;
	private final Context context;

	public Task(Context context, String methodName, ITaskable<E> taskRunner) {
		handler = taskRunner;
		this.methodName = methodName;
		this.context = context;
		active = new AsyncProcessor(this);
	}

	/**
	 * Invokes the named public method found by exact parameter types and casts its result to T
	 * unchecked. Exceptions thrown by that method arrive wrapped in InvocationTargetException,
	 * which the processor unwraps.
	 */
	@SuppressWarnings("unchecked") public static <T> Task<T> getTask(final Context context, final Object webService, final String methodName, final Class<?>[] classTypes,
			final Object... args) {
		Task<T> result = new Task<T>(context, methodName, new ITaskable<T>() {

			@Override
			public T performAction() throws Exception {
				return (T) webService.getClass().getMethod(methodName, classTypes).invoke(webService, args);
			}
		});
		return result;
	}
	
	public static <T> Task<T> getTask(final Context context, final String webserviceName,
										   final String methodName, final String[] aParamNames, final Object[] args, final Type aReturnType) {
		// CadViewer and ImageGrabber return raw bytes, which are wrapped in a PictureResult
		// instead of being parsed as JSON.
		if(("CadViewer".equals(webserviceName) || "ImageGrabber".equals(webserviceName))) {
			Task<T> result = new Task<T>(context, methodName, new ITaskable<T>() {

				@Override
				public T performAction() throws Exception {
					WebServiceCall webServiceCall = new WebServiceCall(WebServiceClient.getInstance(),
							webserviceName, methodName, aParamNames, args);
					
					byte[] data = webServiceCall.runForBytes();
					return (T)new PictureResult(data);
				}
			});
			
			return result;
		}else {
			Task<T> result = new Task<T>(context, methodName, new ITaskable<T>() {

				@Override
				public T performAction() throws Exception {
	                WebServiceCall webServiceCall = new WebServiceCall(WebServiceClient.getInstance(),
							webserviceName, methodName, aParamNames, args);
	                String data = webServiceCall.run();
	
					PnResponse response = null;
					// If parsing fails while a cloud session exists, the failure becomes a session
					// timeout with code 1. Without a session, response stays null and the check
					// below throws code 3.
					try {
						response = JsonObjectSerializer.fromJson(data, PnResponse.class);
					} catch (Exception e) {
						if(WebServiceData.getInstance().getCloudSession() != null) {
							throw new PnNetworkException("SESSION_TIMED_OUT", 1);
						}
					}
	
					if (response == null) {
						throw new PnNetworkException("Server did not respond with appropriate data", 3);
					}
	
					// An error carried inside the envelope is thrown as it is. Otherwise
					// itemResult is decoded to the requested return type.
					if (response.errorResult != null) {
						throw response.errorResult;
					}
					return JsonObjectSerializer.fromJson(response.itemResult, aReturnType);
				}
			});
	
			return result;
		}
	}
	
	private static boolean checkRequiresNewDateParser(String aMethodName) {
		if (aMethodName.equals("getServerTime")) {
			return true;
		}
		return false;
	}

	/**
	 * Cancels only a pending or running task, allowing interruption. A cancelled AsyncTask skips
	 * onPostExecute, so the result handler is not called.
	 */
	public void cancel() {
		if (active.getStatus() == AsyncTask.Status.PENDING || active.getStatus() == AsyncTask.Status.RUNNING) {
			active.cancel(true);
		}
	}

	public E getResult() throws Exception {
		if (error != null) {
			throw error;
		}
		return result;
	}

	public boolean isCancelled() {
		return active.isCancelled();
	}

	public void runTask() {
		// a task can only be executed once
		if (active.getStatus() == AsyncTask.Status.PENDING) {
			active.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handler);
		}
	}

	public void setOnResultHandler(IResultHandler<Task<E>> resultHandler) {
		onResult = resultHandler;
	}

	/**
	 * Runs on the UI thread from onPostExecute, and reports nothing when no handler is set or the
	 * context is null.
	 */
	private void taskFinished() {
		if (onResult != null && context != null) {
			onResult.onComplete(this);
		}
	}

	private class AsyncProcessor extends AsyncTask<ITaskable<E>, Integer, E> {

		private final Task<E> reporter;

		protected AsyncProcessor(Task<E> reporter) {
			this.reporter = reporter;
		}

		@Override
		protected E doInBackground(ITaskable<E>... aParams) {
			// Holds the start timestamp at first, and the finally block replaces it with elapsed
			// milliseconds, so 2,500,000 ns becomes 2.
			reporter.runningTime = System.nanoTime();
			if (!isCancelled()) {
				try {
					return aParams[0].performAction();
				} catch (Exception e) {
					// Reflective calls wrap the real exception, so its cause is stored instead.
					// The task still completes, with a null result.
					if(!(e instanceof InvocationTargetException)) {
						reporter.error = e;
					} else {
						reporter.error = (Exception) e.getCause();
					}
					return null;
				} finally {
					reporter.runningTime = (System.nanoTime() - reporter.runningTime) / 1000000;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(E result) {
			reporter.result = result;
			reporter.taskFinished();
		}

	}

}
