package nl.quanobex.telesto.webservice.api.model;

/**
 * The bytes of a picture to upload. On the wire it is one Base64 string, written and read by
 * its registered type adapter.
 */
public class PictureData
{
	/**
	 * The picture bytes, as read from the file (not compressed).
	 */
	public final byte[] theData;

	public PictureData(byte[] theData)
	{
		this.theData = theData;
	}
}
