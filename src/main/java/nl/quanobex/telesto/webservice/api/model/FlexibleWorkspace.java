/*
 * Models a bookable workspace for JSON exchange: seating capacity, facility list, reservability
 * and end time, any active reservation, a transaction number and a room status. Through
 * IDisplayable it also carries two InformationValue blocks, one for the head view and one for list
 * rows. All fields except the two display blocks and status are final and set once in a
 * constructor. The display blocks can only be replaced through the setters, which throw on null.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;
import java.util.List;

public class FlexibleWorkspace extends BaseAndroidObject implements IDisplayable {
	@Expose
	@SerializedName("ldpv")
	@Since(1.0d)
	private InformationValue displayListValue;

	@Expose
	@SerializedName("dpv")
	@Since(1.0)
	private InformationValue displayValue;

	@Expose
	@SerializedName("peoplecount")
	@Since(1.0d)
	public final int amountOfPeopleMax;

	@Expose
	@SerializedName("facilities")
	@Since(1.0d)
	public final List<FacilityDetails> facilities;

	@Expose
	@SerializedName("reservable")
	@Since(1.0d)
	public final boolean isReservableToEnd;

	@Expose
	@SerializedName("resUntill")
	@Since(1.0d)
	public final Date reservableUntill;

	@Expose
	@SerializedName("actRes")
	@Since(1.0d)
	public final Reservation activeReservation;

	@Expose
	@SerializedName("trans")
	@Since(1.0d)
	public final int transaction;

	@Expose
	@SerializedName("status")
	@Since(1.0d)
	public RoomStatus status;

	/**
	 * Lets Gson create instances reflectively: it fills defaults (empty display blocks, zero
	 * counts, null references, status FREE) which the JSON values then overwrite, final fields
	 * included.
	 */
	@SuppressWarnings("unused")
	private FlexibleWorkspace() {
		super();
		displayListValue = new InformationValue();
		displayValue = new InformationValue();
		amountOfPeopleMax = 0;
		facilities = null;
		isReservableToEnd = false;
		reservableUntill = null;
		activeReservation = null;
		transaction = 0;
		status = RoomStatus.FREE;
	}

	/**
	 * Both display blocks start as empty InformationValue objects and status starts as FREE. The
	 * facility list, date and reservation are stored by reference, not copied, so later changes by
	 * the caller show through.
	 */
	public FlexibleWorkspace(String aUniqueID, String aName, int aAmoun, List<FacilityDetails> aFacilitiesList, boolean aIsReservableToEnd, Date aReservableUntill, Reservation aActiveReservation, int aTransactionID) {
		super(aUniqueID, aName);
		displayListValue = new InformationValue();
		displayValue = new InformationValue();
		amountOfPeopleMax = aAmoun;
		facilities = aFacilitiesList;
		isReservableToEnd = aIsReservableToEnd;
		reservableUntill = aReservableUntill;
		activeReservation = aActiveReservation;
		transaction = aTransactionID;
		status = RoomStatus.FREE;
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.webservice.api.model.IDisplayable#getHeadDisplayValues()
	 */
	@Override
	public InformationValue getHeadDisplayValues() {
		return displayValue;
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.webservice.api.model.IDisplayable#getListDisplayValues()
	 */
	@Override
	public InformationValue getListDisplayValues() {
		return displayListValue;
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.webservice.api.model.IDisplayable#setHeadDisplayValues(nl.quanobex.telesto.webservice.api.model.InformationValue)
	 */
	@Override
	public void setHeadDisplayValues(InformationValue aDisplayValues) {
		// Throws on null so that a null display block cannot be set through this method.
		if (aDisplayValues == null) throw new NullPointerException("displayValue can not be null");
		displayValue = aDisplayValues;
	}

	/* (non-Javadoc)
	 * @see nl.quanobex.telesto.webservice.api.model.IDisplayable#setListDisplayValues(nl.quanobex.telesto.webservice.api.model.InformationValue)
	 */
	@Override
	public void setListDisplayValues(InformationValue aDisplayListValues) {
		// Uses the same null rule as setHeadDisplayValues, applied to the list block.
		if (aDisplayListValues == null) throw new NullPointerException("displayValue can not be null");
		displayListValue = aDisplayListValues;
	}
}
