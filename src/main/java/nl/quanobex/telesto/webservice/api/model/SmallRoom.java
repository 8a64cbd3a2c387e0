/*
 * Models a room with capacity, reservation key, reservability, facilities, omstelTijd and a
 * mutable RoomStatus, serialized by Gson and shown through IDisplayable list and header values.
 * Both constructors start status at FREE and assign a fresh header value holder; callers may
 * change status afterwards. Equality uses people count, reservation key and status, while the hash
 * leaves status out.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

public class SmallRoom extends BaseAndroidObject implements IDisplayable{

	@Expose
	@SerializedName("ldpv")
	@Since(1.0)
	private InformationValue displayListValue = new InformationValue(); // display values for List

	@Expose
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue = new InformationValue(); // all display values mapped on a key

	@Expose
	@SerializedName("people")
	@Since(1.0)
	public final int peopleCount;
	
	@Expose
	@SerializedName("res")
	@Since(1.0)
	public final String reservationKey;
	
	@Expose
	@SerializedName("isRes")
	@Since(1.0)
	public final boolean isReservable;

	@Expose
	@SerializedName("fac")
	@Since(1.0)
	public final List<FacilityDetails> facilities;
	
	@Expose
	@SerializedName("oms")
	@Since(1.0)
	public final int omstelTijd;
	
	/**
	 * The only non-final data field, so it can be set after construction.
	 */
	@Expose
	@SerializedName("status")
	@Since(1.0)
	public RoomStatus status;

	private SmallRoom() {
		super();
		this.peopleCount = 0;
		this.reservationKey = null;
		this.isReservable = false;
		this.facilities = null;
		this.omstelTijd = 0;
		this.displayValue = new InformationValue();
		this.status = RoomStatus.FREE;
	}

	/**
	 * omsteltijd comes before isReservable here, unlike the field order; the facilities list is
	 * stored exactly as passed.
	 */
	public SmallRoom(final String code, final String name, final int peopleCount,
			final String reservationKey, final int omsteltijd,
			final boolean isReservable, final List<FacilityDetails> aFacilitiesList) {
		super(code,name);
		this.peopleCount = peopleCount;
		this.reservationKey = reservationKey;
		this.isReservable = isReservable;
		this.facilities = aFacilitiesList;
		this.omstelTijd = omsteltijd;
		this.displayValue = new InformationValue();
		this.status = RoomStatus.FREE;
	}

	/**
	 * Along with the base check, capacity, reservationKey and status decide equality; facilities,
	 * isReservable and omstelTijd are ignored.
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
		SmallRoom other = (SmallRoom) obj;
		if (this.peopleCount != other.peopleCount) {
			return false;
		}

		if (this.reservationKey != null) {
			if (this.reservationKey.equals(other.reservationKey) == false) {
				return false;
			}
		} else if (other.reservationKey != null) {
			return false;
		}

		if (this.status != null) {
			if (this.status.equals(other.status) == false) {
				return false;
			}
		} else {
			if (other.status != null) {
				return false;
			}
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
	 * Leaves status out although equals uses it. The two stay consistent, since equal rooms still
	 * hash alike, and changing status does not alter a room's hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.peopleCount;
		result = prime * result + ((this.reservationKey == null) ? 0 : this.reservationKey.hashCode());
		return result;
	}

	@Override
	public void setHeadDisplayValues(final InformationValue aValue) {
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

	/**
	 * Only the key and capacity are added to the base text; status and facilities are not printed.
	 */
	@Override
	public String toString() {
		return super.toString() + " ReservationKey [" + this.reservationKey + "] PeopleCount [" + this.peopleCount + "]";
	}

}
