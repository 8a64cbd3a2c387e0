package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * A class created for the important items to collect and do something with 
 */
public class ImportantItem extends BaseAndroidObject {
	@Expose 
	@SerializedName("type")
	@Since(1.0d)
	public final PnType type;
	
	
	/**
	 * The code is passed to the superclass as the name, so the argument order differs from the
	 * super constructor.
	 */
	public ImportantItem(String aCode, String aUniqueID, PnType aType) {
		super(aUniqueID, aCode);
		type = aType;
	}
	
	/**
	 * Used by deserialisation.
	 */
	@SuppressWarnings("unused")
	private ImportantItem() {
		type = null;
		
	}
}
