package nl.quanobex.telesto.webservice.api.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds the result of a specific picture request.
 * 
 * 
 */
public class PictureResult
{
	public final int version;
	public final boolean isValidPicture;
	public final boolean isCachedPicturevalid;

	/**
	 * Holds the picture bytes only; the 4-byte version header has been stripped.
	 */
	private final byte[] data;
	
	/**
	 * The constructor which allows retrieve the version and the data of the picture
	 * 
	 * @param incomingDataPacket - Representation of the version and the byte stream of the picture.
	 */
	public PictureResult(byte[] incomingDataPacket)
	{
		// The packet is a 4-byte big-endian version followed by the picture bytes, so version 3
		// with bytes AA BB arrives as 00 00 00 03 AA BB. Fewer than 4 bytes yields version -1 and
		// no data.
		this.data = getPictureData(incomingDataPacket);
		this.version = intToByteArray(incomingDataPacket);

		this.isValidPicture = this.version > -1;
		// True only when the version is 0 or more and no picture bytes follow, as with a packet of
		// exactly 4 bytes.
		this.isCachedPicturevalid = this.isValidPicture && (this.data.length == 0);
	}

	/**
	 * The constructor which allows retrieve the version and the data of the picture
	 * 
	 * @param version - The given version of the picture.
	 * @param data - The given data of the picture.
	 */
	public PictureResult(int version, byte[] data)
	{
		// data must not be null, because its length is read below.
		this.version = version;
		this.data = data;

		this.isValidPicture = this.version > -1;
		this.isCachedPicturevalid = isValidPicture && (this.data.length == 0);
	}

	/**
	 * Converts the version to 4 bytes.
	 * 
	 * @param value - The version converted to 4 bytes.
	 * @return A byte array.
	 */
	public static final byte[] intToByteArray(int value)
	{
	    return ByteBuffer.allocate(4).putInt(value).array();
	}
	
	/**
	 * Gets the version by reading a packet of data
	 * 
	 * @param theArray - The given array.
	 * @return returns the version of a packet of data 
	 */
	public static final int intToByteArray(byte [] theArray)
	{
		// Reads only the first 4 bytes; anything after them is ignored.
		if(theArray.length < 4)
		{
			return -1;
		}
		
		// The Buffer cast on rewind keeps the call bound to Buffer.rewind(), which older runtimes
		// provide where ByteBuffer has none of its own.
		ByteBuffer theBuffer = ByteBuffer.allocate(4).put(theArray, 0, 4);
		((Buffer) theBuffer).rewind();
		return theBuffer.getInt();
	}

	/**
	 * Creates a byte array with a given version and the data.
	 * @return The version followed by the picture data.
	 */
	public byte[] getPacketData()
	{
		// This is the inverse of the byte[] constructor: feeding the result back gives the same
		// version and data.
		return ByteBuffer.allocate(data.length + 4).putInt(this.version).put(this.data).array();
	}

	/**
	 * Gets the data of the picture.
	 * @return The data of the picture.
	 */
	public byte[] getPictureData()
	{
		// Returns the stored array itself, so changes by the caller show up in this result.
		return data;
	}

	/**
	 * Splits the byte array into version and data and returns the data as a byte array.
	 *
	 * @param aData - The byte array to be split.
	 * @return the byte array with the size of the data.
	 */
	private byte[] getPictureData(byte[] aData)
	{
		// Exactly 4 bytes means a header with no picture.
		if(aData.length <= 4)
		{
			return new byte[0];
		}

		return ByteBuffer.allocate(aData.length - 4).put(aData, 4, aData.length - 4).array();
	}
}
