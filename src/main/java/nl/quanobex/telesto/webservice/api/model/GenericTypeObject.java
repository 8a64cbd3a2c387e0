package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * An identifier together with the PnType of the object it identifies.
 */
public class GenericTypeObject {
	@Expose 
	@SerializedName("id")
	@Since(1.0d)
	public final String ID;
	
	@Expose 
	@SerializedName("type")
	@Since(1.0d)
	public final PnType type;
	
	public GenericTypeObject(String aID, PnType aType) {
		ID = aID;
		type = aType;
	}
	
	/**
	 * Used when Gson creates an instance: type defaults to PnType.None rather than null, then the
	 * JSON values overwrite both fields.
	 */
	@SuppressWarnings("unused")
	private GenericTypeObject() {
		ID = null;
		type = PnType.None;
	}
}
