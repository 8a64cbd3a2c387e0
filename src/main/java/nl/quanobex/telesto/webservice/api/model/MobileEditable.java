package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

/**
 * A mobile object that can edited in the client
 */
public class MobileEditable {

	@Expose
	@SerializedName("pk")
	@Since(1.0d)
	private int				PrimKey;
	@Expose
	@SerializedName("uc")
	@Since(1.0d)
	private int				UpdateCount;
	@Expose
	@SerializedName("bn")
	@Since(1.0d)
	private String			BoTypeName;
	@Expose
	@SerializedName("dn")
	@Since(1.0d)
	private String			DisplayName;

	@Expose
	@SerializedName("efl")
	@Since(1.0d)
	private List<CategoryItemMap<EditField>>	EditFieldList;
	


	/**
	 * Used by Gson for deserialisation; none of the constructor's checks run, so JSON can yield
	 * primKey 0 or a null field list.
	 */
	private MobileEditable() {
	}

	/**
	 * The Constructor for the mobile editable.
	 * 
	 * @param aPrimKey
	 *            The primary key of the mobile object, must be greater than 0
	 * @param aUpdateCount
	 *            The updatecount of the business object, must not be negative.
	 * @param aboTypeName
	 *            The BOtype name that the mobile object is representing
	 * @param aDisplayName
	 *            The display name, used to show to the user
	 * @param afields
	 *            The fields that are editable.
	 * @throws IllegalArgumentException
	 *             If a value is out of range, or the fields, the name or the displayname is null or empty.
	 */
	public MobileEditable(int aPrimKey, int aUpdateCount, String aboTypeName, String aDisplayName, 
			List<CategoryItemMap<EditField>> afields) {
		// PrimKey must be 1 or more, so 0 is rejected along with negatives.
		if (aPrimKey <= 0) {
			throw new IllegalArgumentException("PrimKey can not be <= 0");
		}

		// An UpdateCount of 0 is allowed.
		if (aUpdateCount < 0) {
			throw new IllegalArgumentException("Updatecount can not be < 0");
		}

		if ((aboTypeName == null) || (aboTypeName.length() == 0)) {
			throw new IllegalArgumentException("aboTypeName can not be null or empty");
		}

		if ((aDisplayName == null) || (aDisplayName.length() == 0)) {
			throw new IllegalArgumentException("aDisplayName can not be null or empty");
		}

		// An empty list is accepted; only null is rejected.
		if (afields == null) {
			throw new IllegalArgumentException("afields can not be null");
		}

		PrimKey = aPrimKey;
		UpdateCount = aUpdateCount;
		BoTypeName = aboTypeName;
		DisplayName = aDisplayName;
		// The list is stored as given, so the caller and this object share it.
		EditFieldList = afields;

	}

	/**
	 * The Bo type of the object that is represented
	 * 
	 * @return the bo type from the business object.
	 */
	public String getBoType() {
		return BoTypeName;
	}

	/**
	 * The Displayname, for the the user to see which object it refers to.
	 * 
	 * @return the DisplayName
	 */
	public String getDisplayName() {
		return DisplayName;
	}

	/**
	 * This returns the field by field name, if the field can not be found, it throws an {@link EditFieldNotFoundException}
	 * 
	 * @param aFieldName
	 *            The name of the field (PnName)
	 * @return A clone of the {@link EditField} that was requested
	 * @throws EditFieldNotFoundException
	 *             when the EditField cannot been found.
	 */
	public EditField getFieldByPnName(String aFieldName) throws EditFieldNotFoundException {
		// Categories are searched in order and the first field whose PnName matches wins. A field
		// with a null PnName throws NullPointerException.
		for (CategoryItemMap<EditField> categoryItemMap : getFields()) {
			List<EditField> fields = categoryItemMap.itemList;

			for (EditField field : fields) {
				if (field.getPnName().equals(aFieldName)) {
					// A clone is returned, so changes to it do not reach the stored list. Write
					// them back through setFields.
					return field.clone();
				}
			}
		}

		throw new EditFieldNotFoundException(aFieldName);
	}

	/**
	 * @return The list of editable fields
	 */
	public List<CategoryItemMap<EditField>> getFields() {
		// Returns the live list, not a copy.
		return EditFieldList;
	}

	/**
	 * @return The primary key of the object.
	 */
	public int getPrimaryKey() {
		return PrimKey;
	}

	/**
	 * @return The updateCount form the server.
	 */
	public int getUpdatecount() {
		return UpdateCount;
	}

	/**
	 * Sets a new set of fields, this will keep a reference to the given list (not a clone by item).
	 * 
	 * @param aNewfieldList
	 */
	public void setFields(List<CategoryItemMap<EditField>> aNewfieldList) {
		if (aNewfieldList == null) {
			throw new IllegalArgumentException("afields can not be null");
		}
		EditFieldList = aNewfieldList;
	}
}
