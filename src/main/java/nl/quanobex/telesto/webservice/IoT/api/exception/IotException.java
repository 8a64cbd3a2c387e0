/*
 * Base checked exception for IoT errors; every constructor ends in the two-argument one, which
 * picks the message and attaches the cause.
 */
package nl.quanobex.telesto.webservice.IoT.api.exception;

/**
 * Class for handling IoT Exceptions.
 */
public class IotException extends Exception {

    private static final long serialVersionUID = 6431308230258756482L;

    Class<? extends Exception> causeClass;

    int causeCode;
    String causeDescription;
    String causeReason;
    String causeURI;

    public IotException() {
		this( null, null );
	}

	public IotException( final String aMessage ) {
		this( aMessage, null );
	}

	public IotException( final Throwable aCause ) {
		this( null, aCause );
	}

	/**
	 * A null message is replaced by the cause's toString(), and stays null only when both are
	 * null; initCause works because super(String) leaves the cause unset.
	 */
	public IotException( final String aMessage, final Throwable aCause ) {
		super( aMessage == null ? aCause == null ? null : aCause.toString() : aMessage );
		initCause( aCause );
	}

}
