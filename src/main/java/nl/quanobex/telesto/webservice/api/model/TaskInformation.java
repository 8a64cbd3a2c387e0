/*
 * Holds one task as exchanged with the web service through Gson, using short JSON keys for the
 * @Expose fields. Code and name go to the base class. The task's own data sits in final fields set
 * once by the constructor. The two InformationValue display fields stay mutable through the
 * IDisplayable getters and setters, which reject null, and they take no part in equals or
 * hashCode.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

public class TaskInformation extends BaseAndroidObject implements IDisplayable {

	/**
	 * Starts as an empty InformationValue, so the list getter has a value before any setter runs.
	 */
	@Expose
	@SerializedName("ldpv")
	@Since(1.0)
	private InformationValue displayListValue = new InformationValue();

	@Expose
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue = new InformationValue();

	@Expose
	@SerializedName("end")
	@Since(1.0)
	public final Date endDate;

	@Expose
	@SerializedName("beg")
	@Since(1.0)
	public final Date startDate;

	@Expose
	@SerializedName("sta")
	@Since(1.0)
	public final IconInformation status;

	@Expose
	@SerializedName("inf")
	@Since(1.0)
	public final String information;

	@Expose
	@SerializedName("super")
	@Since(1.0)
	public final Person supervisor;

	@Expose
	@SerializedName("icn")
	@Since(1.0)
	public final IconInformation displayIcon;

	@Expose
	@SerializedName("stat")
	@Since(1.0)
	public final String statusName;

	@Expose
	@SerializedName("type")
	@Since(1.0)
	public final GenericTypeObject typeInformation;

	/**
	 * No-argument constructor for reflective creation, such as Gson deserialization. Final fields
	 * must be assigned here, so each starts as null and the deserializer fills them from JSON.
	 */
	@SuppressWarnings("unused")
	protected TaskInformation() {
		endDate = null;
		startDate = null;
		status = null;
		information = null;
		supervisor = null;
		displayIcon = null;
		statusName = null;
		typeInformation = null;
	}

	/**
	 * The owner argument is stored as supervisor and icn as displayIcon, while both display values
	 * keep their empty defaults.
	 */
	public TaskInformation(String code, String name, Person owner, String information, String statusName, Date startDate, Date endDate, IconInformation status, IconInformation icn,
			GenericTypeObject typeInformation) {
		super(code, name);
		this.supervisor = owner;
		this.information = information;
		this.startDate = startDate;
		this.endDate = endDate;
		this.status = status;
		this.displayIcon = icn;
		this.statusName = statusName;
		this.typeInformation = typeInformation;
	}

	/**
	 * Equal only when the superclass state matches and the runtime classes are identical, so a
	 * subclass instance never equals a TaskInformation. displayIcon, endDate, information,
	 * supervisor, startDate and status must also match, with two nulls counting as equal.
	 * statusName, typeInformation and the display values are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj)) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		TaskInformation other = (TaskInformation) obj;
		if (displayIcon != null) {
			if (!displayIcon.equals(other.displayIcon)) {
				return false;
			}
		} else if (other.displayIcon != null) {
			return false;
		}

		if (endDate != null) {
			if (!endDate.equals(other.endDate)) {
				return false;
			}
		} else if (other.endDate != null) {
			return false;
		}

		if (information != null) {
			if (!information.equals(other.information)) {
				return false;
			}
		} else if (other.information != null) {
			return false;
		}

		if (supervisor != null) {
			if (!supervisor.equals(other.supervisor)) {
				return false;
			}
		} else if (other.supervisor != null) {
			return false;
		}

		if (startDate != null) {
			if (!startDate.equals(other.startDate)) {
				return false;
			}
		} else if (other.startDate != null) {
			return false;
		}

		if (status != null) {
			if (!status.equals(other.status)) {
				return false;
			}
		} else if (other.status != null) {
			return false;
		}

		return true;
	}

	@Override
	public InformationValue getHeadDisplayValues() {
		return displayValue;
	}

	@Override
	public InformationValue getListDisplayValues() {
		return displayListValue;
	}

	/**
	 * Starts from the superclass hash and folds in the same six fields that equals compares, each
	 * step being 31 times the running value plus the field's hash, with null as 0. Equal objects
	 * therefore get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + ((displayIcon != null) ? displayIcon.hashCode() : 0);
		result = 31 * result + ((endDate != null) ? endDate.hashCode() : 0);
		result = 31 * result + ((information != null) ? information.hashCode() : 0);
		result = 31 * result + ((supervisor != null) ? supervisor.hashCode() : 0);
		result = 31 * result + ((startDate != null) ? startDate.hashCode() : 0);
		result = 31 * result + ((status != null) ? status.hashCode() : 0);
		return result;
	}

	/**
	 * Throws NullPointerException on null, so the head getter never returns null.
	 */
	@Override
	public void setHeadDisplayValues(InformationValue aValue) {
		if (aValue == null) {
			throw new NullPointerException("displayValue can not be null");
		}
		this.displayValue = aValue;
	}

	@Override
	public void setListDisplayValues(InformationValue aValue) {
		if (aValue == null) {
			throw new NullPointerException("displayValue can not be null");
		}
		this.displayListValue = aValue;
	}

	@Override
	public String toString() {
		return "TaskInformation [owner=" + supervisor + ", information=" + information + ", startDate=" + startDate + ", endDate=" + endDate + ", status=" + status + ", displayIcon=" + displayIcon
				+ ", toString()=" + super.toString() + "]";
	}

}
