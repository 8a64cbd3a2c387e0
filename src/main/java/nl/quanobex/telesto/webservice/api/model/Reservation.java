/*
 * Models one booking of a room or flexible workspace for a person between a begin and end time,
 * serialized by Gson under the short keys in each @SerializedName. The public constructor fills
 * every field except extendTime, which stays null. The private no-arg constructor gives Gson an
 * instance whose fields it then overwrites from JSON. Two display-value holders serve list and
 * header views through the IDisplayable getters and setters. equals and hashCode use the same six
 * fields, and overlapsWith compares the time ranges of two instances.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.text.DateFormat;
import java.util.Date;

public class Reservation extends BaseAndroidObject implements IDisplayable{

	@Expose
	@SerializedName("ldpv")
	@Since(1.0)
	private InformationValue displayListValue = new InformationValue();  // display values for list

	@Expose
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue = new InformationValue(); // all display values mapped on a key

	@Expose
	@SerializedName("beg")
	@Since(1.0)
	public final Date scheduledBegin;
	
	@Expose
	@SerializedName("end")
	@Since(1.0)
	public final Date scheduledEnd;
	
	@Expose
	@SerializedName("locCode")
	@Since(1.0)
	public final SmallRoom locCode;
	
	@Expose
	@SerializedName("pers")
	@Since(1.0)
	public final Person person;
	
	@Expose
	@SerializedName("wsCode")
	@Since(1.0)
	public final FlexibleWorkspace workspaceLocationCode;
	
	@Expose
	@SerializedName("myRes")
	@Since(1.0)
	public final boolean myReservation;

	/**
	 * The two constructors start this at opposite values: true for Gson-created instances unless
	 * the JSON supplies canExt, and false for instances built in code.
	 */
	@Expose
	@SerializedName("canExt")
	@Since(1.0)
	private final boolean useCanExtend;
	
	/**
	 * Not final, unlike the other permission flags, so it can change after construction; canExtend
	 * returns it.
	 */
	@Expose
	@SerializedName("fExt")
	@Since(1.0)
	public boolean canExtMeeting;

	@Expose
	@SerializedName("fEnd")
	@Since(1.0)
	public final boolean canEndMeeting;

	@Expose
	@SerializedName("cEnd")
	@Since(1.0)
	public final boolean canCancelMeeting;

	@Expose
	@SerializedName("canShow")
	@Since(1.0)
	public final boolean canShow;

	@Expose
	@SerializedName("resType")
	@Since(1.0)
	public ReservationType resType;

	/**
	 * Null after either constructor; it is filled only from JSON key maxExtTime or by direct
	 * assignment.
	 */
	@Expose
	@SerializedName("maxExtTime")
	@Since(1.0)
	public Date extendTime;
	
	@Expose
	@SerializedName("showStat")
	@Since(1.0)
	public ShowStatus currentShowStatus;
	
	/**
	 * Gson calls this through reflection, and fields missing from the JSON keep these defaults, so
	 * a deserialized reservation has null dates unless beg and end are present.
	 */
	private Reservation() {
		super();
		this.scheduledBegin = null;
		this.scheduledEnd = null;
		this.locCode = null;
		this.person = null;
		this.workspaceLocationCode = null;
		this.myReservation = false;
		this.useCanExtend = true;
		this.canExtMeeting = false;
		this.canEndMeeting = false;
		this.canCancelMeeting = false;
		this.canShow = false;
		this.resType = null;
		this.extendTime = null;
		this.currentShowStatus = null;
	}

	/**
	 * The argument order differs from the field order: workspace comes before person, and
	 * canCancel follows aResType. useCanExtend is fixed at false and extendTime at null.
	 */
	public Reservation(final String code, final String name,
					   final Date aBegin, final Date aEnd,
					   final SmallRoom aLocCode, final FlexibleWorkspace aWorkspaceLocationCode, final Person aPersonCode,
					   final boolean aMyReservation, final boolean aCanExt, final boolean aCanEnd,
					   final ReservationType aResType, final boolean canCancel, final boolean canShow,
					   final ShowStatus aShowStatus) {
		super(code,name);
		this.scheduledBegin = aBegin;
		this.scheduledEnd = aEnd;
		this.locCode = aLocCode;
		this.person = aPersonCode;
		this.myReservation = aMyReservation;
		this.workspaceLocationCode = aWorkspaceLocationCode;

		this.useCanExtend = false;
		this.canExtMeeting = aCanExt;
		this.canEndMeeting = aCanEnd;
		this.canCancelMeeting = canCancel;
		this.resType = aResType;
		this.canShow = canShow;
		this.extendTime = null;
		this.currentShowStatus = aShowStatus;
	}

	/**
	 * Returns true if the meeting can be ended.
	 */
	public boolean canEnd() {
		return this.canEndMeeting;
	}

	/**
	 * Returns true if the meeting can be extended.
	 */
	public boolean canExtend() {
		return this.canExtMeeting;
	}

	/**
	 * Two reservations are equal when the base-class check passes, the runtime classes match, and
	 * locCode, myReservation, person, scheduledBegin, scheduledEnd and workspaceLocationCode all
	 * match, with two nulls counting as a match. Permission flags, resType, extendTime, show
	 * status and display values play no part.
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
		Reservation other = (Reservation) obj;
		if (this.locCode != null) {
		    if (this.locCode.equals(other.locCode) ==false) {
                return false;
            }
		} else if (other.locCode != null) {
		    return false;
        }

		if (this.myReservation != other.myReservation) {
			return false;
		}

		if (this.person != null) {
			if (this.person.equals(other.person) == false) {
				return false;
			}
		} else if (other.person != null) {
			return false;
		}

		if (this.scheduledBegin != null) {
			if (this.scheduledBegin.equals(other.scheduledBegin) == false) {
				return false;
			}
		} else if (other.scheduledBegin != null) {
			return false;
		}

		if (this.scheduledEnd != null) {
			if (this.scheduledEnd.equals(other.scheduledEnd) == false) {
				return false;
			}
		} else if (other.scheduledEnd != null) {
			return false;
		}

		if (this.workspaceLocationCode != null) {
			if (this.workspaceLocationCode.equals(other.workspaceLocationCode) == false) {
				return false;
			}
		} else if (other.workspaceLocationCode != null) {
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
	 * Combines the same six fields that equals compares, so equal reservations hash alike; 1231
	 * and 1237 are the values Boolean.hashCode uses for true and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.locCode == null) ? 0 : this.locCode.hashCode());
		result = prime * result + (this.myReservation ? 1231 : 1237);
		result = prime * result + ((this.person == null) ? 0 : this.person.hashCode());
		result = prime * result + ((this.scheduledBegin == null) ? 0 : this.scheduledBegin.hashCode());
		result = prime * result + ((this.scheduledEnd == null) ? 0 : this.scheduledEnd.hashCode());
		result = prime * result + ((this.workspaceLocationCode == null) ? 0 : this.workspaceLocationCode.hashCode());
		return result;
	}

	/**
	 * Returns true if the {@link Reservation} overlaps the other. {@link Reservation}s are calculated by the start and end date.
	 */
	public boolean overlapsWith(final Reservation anOtherReservation) {
		boolean overlaps = false;
		// Ranges are treated as closed. With this booking at 10:00-11:00 and the other at
		// 11:00-12:00, begin is not after the other's end and end is not before the other's begin,
		// so touching ranges report an overlap. All four dates must be non-null, or a
		// NullPointerException is thrown.
		if (this.scheduledBegin.after(anOtherReservation.scheduledEnd)) {
			overlaps = false;
		} else {
			if (this.scheduledEnd.before(anOtherReservation.scheduledBegin)) {
				overlaps = false;
			} else {
				overlaps = true;
			}
		}
		return overlaps;
	}

	@Override
	public void setHeadDisplayValues(final InformationValue aValue) {
		// The check keeps the setter from storing null; the getter hands back this same object, so
		// callers edit it in place.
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

	@Override
	public String toString() {
		// Uses the default locale's date-time format; scheduledBegin and scheduledEnd must be
		// non-null for formatting to succeed.
		return super.toString() + " Location [" + this.locCode + "] Begins on [" + DateFormat.getDateTimeInstance().format(this.scheduledBegin) + "]  and ends on [" +
				DateFormat.getDateTimeInstance().format(this.scheduledEnd) + "] PersonReserved [" + this.person +
				"] Status [" + this.resType + "]";
	}
}
