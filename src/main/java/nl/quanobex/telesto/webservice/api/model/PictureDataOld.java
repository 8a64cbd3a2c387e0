package nl.quanobex.telesto.webservice.api.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The bytes of a picture to upload to servers older than 2.0.0.0. On the wire it is an array of
 * the length followed by the bytes, deflated (zlib) by {@link #compress()} just before writing
 * and inflated by {@link #uncompress()} just after reading.
 */
public class PictureDataOld
{
	private static final int BUFFER_SIZE = 8192;

	/**
	 * The picture bytes; replaced by the compressed or uncompressed bytes.
	 */
	public byte[] theData;

	/**
	 * Set by compress and cleared by uncompress, so writing the same object twice does not
	 * compress it twice.
	 */
	private boolean compressed = false;

	public PictureDataOld(byte[] theData)
	{
		this.theData = theData;
	}

	/**
	 * Replaces {@link #theData} by its deflated form. Does nothing when already compressed.
	 *
	 * @throws IOException When the data cannot be compressed.
	 */
	public void compress() throws IOException
	{
		if (compressed || theData == null)
		{
			return;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		try
		{
			deflater.write(theData);
		}
		finally
		{
			deflater.close();
		}
		theData = out.toByteArray();
		compressed = true;
	}

	/**
	 * Replaces {@link #theData}, which must hold deflated bytes, by the inflated bytes.
	 *
	 * @throws IOException When the data is not valid deflated data.
	 */
	public void uncompress() throws IOException
	{
		if (theData == null)
		{
			return;
		}
		final InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(theData));
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			final byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = inflater.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
		}
		finally
		{
			inflater.close();
		}
		theData = out.toByteArray();
		compressed = false;
	}
}
