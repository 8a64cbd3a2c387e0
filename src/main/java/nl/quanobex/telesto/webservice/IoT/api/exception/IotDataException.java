package nl.quanobex.telesto.webservice.IoT.api.exception;

/**
 * Subclass of IotException for IoT data errors.
 *
 */
public class IotDataException extends IotException {

	private static final long serialVersionUID = 4389637654993843362L;

	public IotDataException() {
		super();
	}

	public IotDataException( final String aMessage ) {
		super( aMessage );
	}

	public IotDataException( final String aMessage, final Throwable aCause ) {
		// Falls back to the cause's text when no message is given, and attaches the cause itself.
		super( aMessage == null ? aCause == null ? null : aCause.toString() : aMessage, aCause );
	}

}
