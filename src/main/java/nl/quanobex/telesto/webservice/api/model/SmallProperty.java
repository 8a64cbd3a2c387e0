/*
 * Models a building with an address and building type on top of the base code and name, serialized
 * by Gson. The protected no-arg constructor leaves both fields null.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class SmallProperty extends BaseAndroidObject {
	
	@Expose
	@SerializedName("loc")
	@Since(1.0)
	public final AddressInformation address;
	
	@Expose
	@SerializedName("bdType")
	@Since(1.0)
	public final String buildingType;

	public SmallProperty(final String code, final String name, final String buildingType, final AddressInformation aLocation) {
		super(code, name);
		
		this.address = aLocation;
		this.buildingType = buildingType;
	}
	
	protected SmallProperty() {
		super();
		
		this.address = null;
		this.buildingType = null;
	}

	/**
	 * After the base check and a matching runtime class, address and buildingType must both match,
	 * with two nulls counting as equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (super.equals(obj)==false) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SmallProperty other = (SmallProperty) obj;
		if (this.address != null) {
		    if (this.address.equals(other.address)==false) {
                return false;
            }
		} else if (other.address != null) {
		    return false;
        }

		if (this.buildingType != null) {
		    if (this.buildingType.equals(other.buildingType)==false) {
                return false;
            }
		} else if (other.buildingType != null) {
		    return false;
        }

		return true;
	}

	/**
	 * Hashes the same two fields that equals compares, keeping equal properties' hashes equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.address == null) ? 0 : this.address.hashCode());
		result = prime * result + ((this.buildingType == null) ? 0 : this.buildingType.hashCode());
		return result;
	}

	/**
	 * A null address or building type prints as the text null.
	 */
	@Override
	public String toString() {
		return super.toString() + " Address [" + this.address + "] Building-type [" + this.buildingType + "]";
	}

}
