/*
 * Describes an asset by its description, owner, department and type, serialized by Gson under
 * short keys and shown through IDisplayable list and header values. The protected no-arg
 * constructor leaves all data fields null for Gson to fill, while the public one sets them. equals
 * and hashCode share the same three fields on top of the base class.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * SmallAsset 
 * @category model
 *
 */
public class SmallAsset extends BaseAndroidObject implements IDisplayable{
	
	@Expose
	@SerializedName("ldpv")
	@Since(1.0)
	private InformationValue displayListValue = new InformationValue(); // display values for list

	@Expose
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue = new InformationValue(); // all display values mapped on a key
    
    // Description
	@Expose
	@SerializedName("desc")
	@Since(1.0)
    public final String description;
    
    // Owner of this asset
	@Expose
	@SerializedName("owner")
	@Since(1.0)
    public final Person owner;
    
    // Department where the asset belongs to
	@Expose
	@SerializedName("dept")
	@Since(1.0)
    public final Department department;
    
    // Type of the asset.
	@Expose
	@SerializedName("type")
	@Since(1.0)
    public final String type;
	 
	protected SmallAsset() {
		super();
		this.description = null;
		this.owner = null;
		this.department = null;
		this.type = null;
	}

	/**
	 * The argument order puts desc before type, while the fields declare type last; swapping the
	 * two String arguments still compiles, so check call sites.
	 */
	public SmallAsset(final String aId, final String aName, final String desc, final String type,
			final Person owner, final Department dept) {
		super(aId,aName);
		this.description = desc;
		this.owner = owner;
		this.department = dept;
		this.type = type;
	}

	/**
	 * Requires the base-class check and identical runtime classes, then compares department,
	 * description and owner, treating two nulls as a match. type and display values play no part,
	 * so assets that differ only in type are equal.
	 */
	@Override
	public boolean equals(final Object aObj) {
		if (this == aObj) {
			return true;
		}
		if (super.equals(aObj) == false) {
			return false;
		}
		if (getClass() != aObj.getClass()) {
			return false;
		}
		final SmallAsset other = (SmallAsset) aObj;
		if (this.department != null) {
			if (this.department.equals(other.department) == false) {
				return false;
			}
		} else if (other.department != null) {
			return false;
		}
		if (this.description != null) {
			if (this.description.equals(other.description) == false) {
				return false;
			}
		} else if (other.description != null) {
			return false;
		}
		if (this.owner != null) {
			if (this.owner.equals(other.owner) == false) {
				return false;
			}
		} else if (other.owner != null) {
			return false;
		}
		return true;
	}

	@Override
	public InformationValue getHeadDisplayValues() {
		return this.displayValue;
	}

	@Override
	public InformationValue getListDisplayValues() {
		return this.displayListValue;
	}

	/**
	 * Mixes in exactly the fields that equals compares, so equal assets hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.department == null) ? 0 : this.department.hashCode());
		result = prime * result + ((this.description == null) ? 0 : this.description.hashCode());
		result = prime * result + ((this.owner == null) ? 0 : this.owner.hashCode());
		return result;
	}

	@Override
	public void setHeadDisplayValues(final InformationValue aValue) {
		// Null is refused so the setter never stores it; both getters return the held object
		// itself rather than a copy.
		if (aValue == null) {
			throw new NullPointerException("displayValue can not be null");
		}
		this.displayValue = aValue;
	}

	@Override
	public void setListDisplayValues(final InformationValue aValue) {
		if (aValue == null) {
			throw new NullPointerException("displayValue can not be null");
		}
		this.displayListValue = aValue;
	}
	
	
	
}
