/*
 * Checked exception with a fixed message for when WebServiceData holds no Context.
 */
package nl.quanobex.telesto.webservice.exceptions;

public class NoContextDefinedException extends Exception {

	public NoContextDefinedException() {
		super("No Context found in the WebServiceData");
	}
}
