package nl.quanobex.telesto.webservice.api.impl.exceptions;

/**
 * This exception is thrown when a serialized or de-serialized item has no type defined.
 *
 */
public class PnTypeNotDefinedException extends Exception {

	public PnTypeNotDefinedException( final String message ) {
		super( message );
	}

}
