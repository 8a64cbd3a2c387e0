package nl.quanobex.telesto.webservice.model;

/**
 * The HTTP status code and status message of a server response.
 */
public class ErrorResponse {

	private final int code;
	private final String message;

	/**
	 * @param aCode    the HTTP status code, such as 404
	 * @param aMessage the HTTP status message, such as "Not Found"; may be empty
	 */
	public ErrorResponse(int aCode, String aMessage) {
		code = aCode;
		message = aMessage;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
