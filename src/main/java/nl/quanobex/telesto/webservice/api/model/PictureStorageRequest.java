package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * Pairs an upload's details with the PnType of the object; the two travel as "type" and "pic".
 */
public class PictureStorageRequest
{
	/**
	 * Identifies the PnType of the asset
	 */
	@Expose(serialize = true, deserialize = true)
	@SerializedName("type")
	@Since(1.0)
	public final PnType picType;

	/**
	 * The information of the data of the details send to the webservices.
	 */
	@Expose(serialize = true, deserialize = true)
	@SerializedName("pic")
	@Since(1.0)
	public final PictureDetails<BaseAndroidObject> details;

	public PictureStorageRequest(PnType type, PictureDetails<BaseAndroidObject> item)
	{
		this.picType = type;
		this.details = item;
	}
	
	/**
	 * Access Level: PRIVATE
	 */
	private PictureStorageRequest()
	{
		// Used on Gson's no-argument path; both fields stay null unless the JSON supplies them.
		this.picType = null;
		this.details = null;
	}
}
