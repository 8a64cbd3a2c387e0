package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Requests a pictures based on the following parameters.
 * 
 */
public class PictureRequest
{
	/**
	 * Identifies the type and id of the icon of this request.
	 */
	@Expose
	@SerializedName("ico")
	@Since(1.0)
	public final IconInformation iconInfo;
	
	/**
	 * Identifies the width of the backgroundpicture of this request.
	 */
	@Expose
	@SerializedName("wdt")
	@Since(1.0)
	public final int width;
	
	/**
	 * Identifies the height of the backgroundpicture of this request.
	 */
	@Expose
	@SerializedName("hth")
	@Since(1.0)
	public final int height;
	
	/**
	 * Identifies the version of the server's picture file.
	 */
	@Expose
	@SerializedName("ver")
	@Since(1.0)
	public final int version;
	
	/**
	 * The constructor which allows all the parameters to be set.
	 * 
	 * @param iconInfo - Holds the type and id information to identify the icon
	 * @param width - The requested width of the background picture
	 * @param height - The requested height of the background picture
	 * @param version - The version of the local picture file.
	 */
	public PictureRequest(IconInformation iconInfo, int width, int height, int version)
	{
		// Values are stored unchecked, so width and height may be zero or negative.
		this.iconInfo = iconInfo;
		this.width = width;
		this.height = height;
		this.version = version;		
	}
	
	/**
	 * Access Level: PRIVATE
	 */
	private PictureRequest()
	{
		// Gson can call this private constructor. A decoded request missing "ver" keeps version
		// -1, and a missing "wdt" or "hth" keeps 0.
		this.iconInfo =null;
		this.width = 0;
		this.height = 0;
		this.version = -1;
	}
}
