package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * This is <b>NOT</b> the class of the POJO but rather the wrapper class which is required by the webservice and its mobile counterparts.
 */
public class PictureDetailsOld<T extends BaseAndroidObject>
{
	private static final int MBSIZE = (1024 * 1024);
	/**
	 * This is 10,485,760 bytes, and the limit is inclusive: a picture of exactly that size passes.
	 */
	public static final int MAXIMAGESIZE= 10 * MBSIZE;
	
	@Expose
	@SerializedName("toSend")
	@Since(1.0)
	public final BaseAndroidObject objectToSend;

	@Expose
	@SerializedName("data")
	@Since(1.0)
	public PictureDataOld data;
	
	public PictureDetailsOld(BaseAndroidObject theItem, byte[] thePicture) throws MaxSizeExceededException
	{
		this.objectToSend = theItem;
		
		// A null picture fails here with NullPointerException, before PictureDataOld is created.
		if(thePicture.length > MAXIMAGESIZE)
		{
			throw new MaxSizeExceededException("The size of the image is too long");
		}
		
        this.data = new PictureDataOld(thePicture);
	}
	
	/**
	 * The ready-made data is taken without any size check.
	 */
	public PictureDetailsOld(BaseAndroidObject theItem, PictureDataOld completedItem)
	{
		this.objectToSend = theItem;
        this.data = completedItem;
	}
	
	/**
	 * Access Level: PRIVATE
	 */
	private PictureDetailsOld()
	{
		// Reached through Gson's no-argument path; data remains null unless "data" is present.
		this.objectToSend = null;
	}
}
