/*
 * Callback that receives a finished result, which Task uses to pass itself back.
 */
package nl.quanobex.telesto.webservice.async;

public interface IResultHandler<T> {

	public void onComplete(T result);
}
