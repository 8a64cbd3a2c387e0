package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;

/**
 * This Class represents an editable value exchanged with the Server.
 * The value is held either as a JSON serialised data value, as a ScanResult,
 * or (for references) as a primkey.
 */
public class EditValue {
	/**
	 * Replaced by set(ScanResult) and cleared by set(Object), so at most one of scanValue and
	 * dataValue is non-null after a setter runs.
	 */
	@Expose
	@SerializedName("sv")
	@Since(1.0d)
	private ScanResult scanValue;

	@Expose
	@SerializedName("fdt")
	@Since(1.0d)
	private EditFieldType fieldDisplayType; // the displaytype of the field

	@Expose
	@SerializedName("fmt")
	@Since(1.0d)
	private MobileFieldType fieldMobileType; // denotes a specialized kind of field (e-mail, phone, space)

	@Expose
	@SerializedName("ft")
	@Since(1.0d)
	private PnType fieldType; // the mobile type of the field

	/**
	 * Holds JSON text, not the raw value; read it back through getObject so the JSON is parsed.
	 */
	@Expose
	@SerializedName("dv")
	@Since(1.0d)
	private String dataValue;

	/**
	 * Starts false in the public constructors and becomes true after either setter, even when the
	 * new value equals the old one.
	 */
	@Expose
	@SerializedName("ic")
	@Since(1.0d)
	private boolean isChanged;

	/**
	 * Stored as given; nothing in this class checks the data against it.
	 */
	@Expose
	@SerializedName("max")
	@Since(1.0d)
	public int maxSize;

	/**
	 * Creates an EditValue without a primkey (the primkey is set to 0).
	 * If there is a primkey value that needs to be stored, use {@link #EditValue(Object, EditFieldType, PnType, int, int)}.
	 *
	 * @param aData        Data to edit/set, it is serialised to JSON
	 * @param aEditType    The Type of the EditField (Based on the Server FieldType)
	 * @param aPnType      The PnType of the field
	 * @param aMaxSize     Indicates the maximum allowed size of the data
	 */
	public EditValue(Object aData, EditFieldType aEditType, PnType aPnType, int aMaxSize) {
		this(aData, aEditType, aPnType, aMaxSize, 0);
	}

	/**
	 * Creates an EditValue. The primkey is only used with reference fields.
	 *
	 * @param aData        Data to edit/set, it is serialised to JSON
	 * @param aEditType    The Type of the EditField (Based on the Server FieldType)
	 * @param aPnType      The PnType of the field
	 * @param aMaxSize     Indicates the maximum allowed size of the data
	 * @param aPrimKey     The prim key of the reference (0 if not a reference)
	 */
	public EditValue(Object aData, EditFieldType aEditType, PnType aPnType, int aMaxSize, int aPrimKey) {
		fieldDisplayType = aEditType;
		fieldType = aPnType;
		dataValue = JsonObjectSerializer.toJson(aData);
		isChanged = false;
		// A value of 0 means the field is not a reference.
		referencePrimKey = aPrimKey;
		maxSize = aMaxSize; 
	}

	/**
	 * Used when Gson builds the object from JSON; the fields then come only from the JSON.
	 */
	private EditValue() {}

	/**
	 * The Datatype of the EditField (Based on the FieldType).
	 *
	 * @return The Datatype
	 */
	public EditFieldType getFieldType() {
		return fieldDisplayType;
	}

	public MobileFieldType getMobileFieldType() {
		return fieldMobileType;
	}

	public PnType getMobileType() {
		return fieldType;
	}

	/**
	 * Get the Object deserialised to the given datatype, or null if no data value is set.
	 * String values without surrounding quotes are quoted before deserialisation.
	 *
	 * @param c The type of the object
	 * @return The object in the format of the given class.
	 */
	public <T> T getObject(Class<?> c) {
		String json = dataValue;
		if (dataValue != null) {
			// A bare string such as abc is wrapped to "abc" so it parses as a JSON string. Text
			// that already starts with a quote is passed on unchanged.
			if (String.class.equals(c) &&
					!json.startsWith("\"")) {
				json = "\"" + dataValue + "\"";
			}
			// The result is cast to the caller's T without a check, so a T that differs from c
			// fails at the point of use.
			return JsonObjectSerializer.fromJson(json, c);
		}
		return null;
	}

	/**
	 * @return The primkey of the reference-field (if it is set).
	 */
	public int getPrimKeyValue() {
		return referencePrimKey;
	}

	/**
	 * Sent as "pk"; set only by the constructor, since no setter exists.
	 */
	@Expose
	@SerializedName("pk")
	@Since(1.0d)
	private int referencePrimKey;

	/**
	 * Gets the ScanValue of the EditField.
	 *
	 * @return The ScanValue, or null if the EditField doesn't contain a ScanValue
	 */
	public ScanResult getScanResult() {
		return scanValue;
	}

	public boolean isChanged() {
		return isChanged;
	}

	/**
	 * Checks if the value is empty, in this case both ScanValue & DisplayValue is null.
	 *
	 * @return true if the field is empty, else false.
	 */
	public boolean isEmpty() {
		// A set(Object) call with an object that serialises to "null" leaves dataValue non-null,
		// so the field does not count as empty.
		return scanValue == null && dataValue == null;
	}

	/**
	 * Set the value of this EditField, the datatype of the object needs to match the PnType and
	 * EditFieldType, otherwise it may cause serialisation errors (on serverside).
	 *
	 * @param aValue Value to set, it is serialised to JSON (null clears the value).
	 */
	public void set(Object aValue) {
		//Clear the other fields as soon as a set is called
		if (aValue == null) {
			dataValue = null;
		} else {
			// Serialised at once, so later changes to aValue are not picked up.
			dataValue = JsonObjectSerializer.toJson(aValue);
		}
		scanValue = null;
		isChanged = true;
	}

	/**
	 * Set the result of a scannable field
	 *
	 * @param aScanResult the result of the scanned Device.
	 * @throws IllegalArgumentException when the ScanResult is null, or the fieldtype does not match
	 */
	public void set(ScanResult aScanResult) {
		if (aScanResult == null) {
			throw new IllegalArgumentException("ScanResult can not be null");
		} else {
			// The scan type must equal the typeID of the field's PnType. A null fieldType throws
			// NullPointerException here.
			if (aScanResult.type != fieldType.typeID) {
				throw new IllegalArgumentException("ScanType does not match");
			}
		}

		//Clear the other fields as soon as a set is called

		dataValue = null;

		scanValue = aScanResult;
		isChanged = true;
	}

	public void setMobileFieldType(MobileFieldType aMobileType) {
		fieldMobileType = aMobileType;
	}

	@Override
	public String toString() {
		// fieldMobileType and maxSize are left out of this text.
		return "EditValue [fieldDisplayType=" + fieldDisplayType + ", fieldType=" + fieldType + ", dataValue=" + dataValue + ", scanValue=" + scanValue + ", referencePrimKey=" + referencePrimKey
				+ ", isChanged=" + isChanged + "]";
	}
}
