package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Map;

/**
 * This class will tell how the object is depicted on the screen. It shows a title, subtitle, description, an image and an icon,
 * plus optional extra data.
 * 
 * Note that this object must be used as final.
 */
public class InformationValue {
	/**
	 * The fields are final and are set only in the constructor, so an instance does not change
	 * after it is built.
	 */
	@Expose 
	@SerializedName("title")
	@Since(1.0)
	public final String title;
	
	@Expose 
	@SerializedName("subtitle")
	@Since(1.0)
	public final String subTitle;
	
	@Expose 
	@SerializedName("desc")
	@Since(1.0)
	public final String description;
	
	@Expose 
	@SerializedName("extradata")
	@Since(1.0)
	public final Map<String, String> extraData;
	
	@Expose 
	@SerializedName("image")
	@Since(1.0)
	public final IconInformation imageKey;
	
	@Expose 
	@SerializedName("icon")
	@Since(1.0)
	public final IconInformation iconKey;
	
	
	/**
	 * Creates an object with all fields set to null.
	 */
	@SuppressWarnings("unused")
	public InformationValue() {
		this(null, null, null, null, null, null);
	}
	/**
	 * Creates the object with the given values, any of them may be null.
	 */
	public InformationValue(String aTitle, String aSubTitle, String aDescription, IconInformation aImageKey, IconInformation aIcon, Map<String, String> aSpecialFields) {
		title = aTitle;
		subTitle = aSubTitle;
		description = aDescription;
		// The map is stored as given, not copied.
		extraData = aSpecialFields;
		imageKey = aImageKey;
		iconKey = aIcon;
	}
	
	@Override
	public String toString() {
		// extraData comes last without a label.
		return "InformationValue [title=" + title + ", subTitle=" + subTitle + ", description=" + description + ", imageKey=" + imageKey + ", iconKey=" + iconKey + " " + extraData + "]";
	}
}
