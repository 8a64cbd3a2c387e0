package nl.quanobex.telesto.webservice.api.model;

/**
* The exception used when the operation caused a Maximum allowed size to be exceeded.
*/
public class MaxSizeExceededException extends Exception {

	/**
	 * A checked exception, so callers must catch or declare it.
	 */
	public MaxSizeExceededException(String aString) {
		super(aString);
	}
}
