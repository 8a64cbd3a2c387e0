package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * This is <b>NOT</b> the class of the POJO but rather the wrapper class which is required by the webservice and its mobile counterparts.
 */
public class PictureDetails<T extends BaseAndroidObject>
{
	private static final int MBSIZE = (1024 * 1024);
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; a picture of exactly that size is still accepted.
	 */
	public static final int MAXIMAGESIZE= 10 * MBSIZE;
	
	@Expose
	@SerializedName("toSend")
	@Since(1.0)
	public final BaseAndroidObject objectToSend;

	@Expose
	@SerializedName("data")
	@Since(1.0)
	public PictureData data;
	
	public PictureDetails(T theItem, byte[] thePicture) throws MaxSizeExceededException
	{
		this.objectToSend = theItem;
		
		// A null picture throws NullPointerException here, before any PictureData is built.
		if(thePicture.length > MAXIMAGESIZE)
		{
			throw new MaxSizeExceededException("The size of the image is too long");
		}
		
        this.data = new PictureData(thePicture);
	}
	
	/**
	 * This path makes no size check.
	 */
	public PictureDetails(BaseAndroidObject theItem, PictureData completedItem)
	{
		this.objectToSend = theItem;
        this.data = completedItem;
	}
	
	/**
	 * Access Level: PRIVATE
	 */
	private PictureDetails()
	{
		// Used on Gson's no-argument path; data stays null unless the JSON has "data".
		this.objectToSend = null;
	}
}
