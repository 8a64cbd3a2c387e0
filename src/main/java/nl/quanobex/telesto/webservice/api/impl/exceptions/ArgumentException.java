/*
 * Checked exception that carries only a message text.
 */
package nl.quanobex.telesto.webservice.api.impl.exceptions;

public class ArgumentException extends Exception {

	public ArgumentException( final String aString ) {
		super( aString );
	}

}
