/*
 * Models a floor identified by the base-class key and name and linked to its property. Gson uses
 * the private constructor, which leaves theProperty null until JSON key prop fills it.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class SmallFloor extends BaseAndroidObject {
	
	@Expose
	@SerializedName("prop")
	@Since(1.0)
	public final SmallProperty theProperty;
	
	public SmallFloor(final String aFloorKey, final String aFloorName, final SmallProperty aSmallProperty) {
		super(aFloorKey, aFloorName);
		this.theProperty = aSmallProperty;
	}
	
	private SmallFloor() {
		super();
		
		this.theProperty = null;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	
}
