package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * A class used to define the Icons to display. 
 * The shape of an Icon is given by a {@link PicUploadType}.
 */
public class IconInformation extends BaseAndroidObject {
	/**
	 * The Pntype of the object
	 */
	@Expose 
	@SerializedName("type")
	@Since(1.0d)
	public final PnType type;
	
	/**
	 * The shape how the Iconwill be displayed
	 */
	@Expose 
	@SerializedName("upload")
	@Since(1.0d)
	public final PicUploadType uploadType; 
	
	/**
	 *  
	 * Makes an iconinformation class where a {@link BaseAndroidObject} is given and a pntype.<br>
	 * UniqueID within the {@link BaseAndroidObject} will be used for determining which pictures does are being uploaded. 
	 * The Shape of the picture is defaulted to {@link PicUploadType#HONORMAIN}
	 * 
	 * @param aObject A {@link BaseAndroidObject} which is used to determine which picture to upload.
	 * @param aType The PnType of the Object
	 */
	public IconInformation(BaseAndroidObject aObject, PnType aType) {
		// aObject must be non-null; its uniqueID and name are copied.
		this(aObject.uniqueID, aObject.name, aType, PicUploadType.HONORMAIN);
	}
	
	/**
	 * Makes an iconinformation class where a uniqueID and name and pntype will be used to determine the icon.  
	 * UniqueID will be used for determining which pictures does are being uploaded. 
	 * The Shape of the picture is defaulted to {@link PicUploadType#HONORMAIN}.
	 * 
	 * @param aUniqueID Is only for uploading and determining which object is there to evaluate.
	 * @param aName the name of the object, only used for reference. 
	 * @param aType The pntype of the object
	 */
	public IconInformation(String aUniqueID, String aName, PnType aType) {
		this(aUniqueID, aName, aType, PicUploadType.HONORMAIN);
	}
	
	/**
	 *  
	 * Makes an iconinformation class where a {@link BaseAndroidObject} is given and a pntype.
	 * UniqueID within the {@link BaseAndroidObject} will be used for determining which pictures does are being uploaded. 
	 * The Shape of the picture is the given uploadType.
	 * 
	 * @param aObject A {@link BaseAndroidObject} which is used to determine which picture to upload.
	 * @param aType The PnType of the Object
	 * @param uploadType The shape of the picture.
	 */
	public IconInformation(BaseAndroidObject aObject, PnType aType, PicUploadType uploadType) {
		// Takes uniqueID and name from aObject, so a null aObject throws NullPointerException.
		super(aObject.uniqueID,  aObject.name);
		type = aType;
		this.uploadType = uploadType; 
	}
	
	
	/**
	 * Makes an iconinformation class where a uniqueID and name and pntype will be used to determine the icon.  
	 * UniqueID will be used for determining which pictures does are being uploaded. 
	 * The Shape of the picture is defaulted to {@link PicUploadType#HONORMAIN} and the canUpload parameter is ignored.
	 * 
	 * @param aUniqueID Is only for uploading and determining which object is there to evaluate.
	 * @param aName the name of the object, only used for reference. 
	 * @param aType The pntype of the object
	 * @param canUpload Ignored
	 */
	public IconInformation(String aUniqueID, String aName, PnType aType, boolean canUpload) {
		// canUpload has no effect; this call gives the same result as the three-argument
		// constructor.
		this(aUniqueID, aName, aType, PicUploadType.HONORMAIN);
	}
	
	/**
	 * Makes an iconinformation class where a uniqueID and name and pntype will be used to determine the icon.  
	 * UniqueID will be used for determining which pictures does are being uploaded. 
	 * The Shape of the picture is the given uploadType.<br>
	 *  
	 * 
	 * @param aUniqueID Is only for uploading and determining which object is there to evaluate.
	 * @param aName the name of the object, only used for reference. 
	 * @param aType The pntype of the object
	 * @param uploadType The shape of the picture.
	 * 
	 */
	public IconInformation(String aUniqueID, String aName, PnType aType, PicUploadType uploadType) {
		super(aUniqueID, aName);
		type = aType;
		// A null uploadType is kept as given; only the no-argument constructor falls back to
		// HONORMAIN.
		this.uploadType = uploadType;
	}
	/**
	 * Used by deserialisation; a missing "upload" value leaves the HONORMAIN default in place.
	 */
	@SuppressWarnings("unused")
	private IconInformation() {
		super();
		this.type = null;
		this.uploadType = PicUploadType.HONORMAIN;
	}
	
	@Override
	public String toString() {
		// Shows only type and uploadType, not the id or the name.
		return "IconInformation [type=" + type + ", uploadType=" + uploadType + "]";
	}
}
