/*
 * Unit of work that produces a value or throws, which Task runs in its background step.
 */
package nl.quanobex.telesto.webservice.async;

public interface ITaskable<E> {

	public E performAction() throws Exception;

}
