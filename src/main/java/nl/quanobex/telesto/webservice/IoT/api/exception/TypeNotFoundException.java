/*
 * Checked exception that carries only a message text.
 */
package nl.quanobex.telesto.webservice.IoT.api.exception;

public class TypeNotFoundException extends Exception {

	public TypeNotFoundException( String s ) {
		super( s );
	}

}
