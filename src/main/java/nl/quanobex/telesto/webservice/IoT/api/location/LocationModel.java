/*
 * Serializable bean for a location: application credentials, a space, a reservation unit, an
 * integer type and an array of measurement points, exposed through plain getters and setters that
 * store and return references directly.
 */
package nl.quanobex.telesto.webservice.IoT.api.location;

import java.io.Serializable;

public class LocationModel implements Serializable {

	/**
	 * Codes 0, 1 and 2 are static but not final, so a change made anywhere is seen by every user.
	 */
	public static int BOOKABLE_ROOM = 0;
	public static int NON_BOOKABLE_ROOM = 1;

	public static int BOOKABLE_WORKPLACE = 2;

	private String appEUI;
	private String appKey;

	private String space;

	private String reservationUnit;
	private int locationType;

	/**
	 * A new instance starts with one placeholder point, so the getter returns a one-entry array
	 * until a setter replaces it.
	 */
	private MeasurementPoint[] listOfMeasurementPoints = {new MeasurementPoint( "0003", "Could not find room" )};

	public String getAppEUI() {
		return appEUI;
	}

	public String getAppKey() {
		return appKey;
	}

	public MeasurementPoint[] getListOfMeasurementPoints() {
		return listOfMeasurementPoints;
	}

	public int getLocationType() {
		return locationType;
	}

	public String getReservationUnit() {
		return reservationUnit;
	}

	public String getSpace() {
		return space;
	}

	public void setAppEUI( final String aAppEUI ) {
		appEUI = aAppEUI;
	}

	public void setAppKey( final String aAppKey ) {
		appKey = aAppKey;
	}

	public void setListOfMeasurementPoints( final MeasurementPoint[] listOfMeasurementPoints ) {
		this.listOfMeasurementPoints = listOfMeasurementPoints;
	}

	public void setLocationType( final int aLocationType ) {
		locationType = aLocationType;
	}

	public void setReservationUnit( final String aReservationUnit ) {
		reservationUnit = aReservationUnit;
	}

	public void setSpace( final String name ) {
		space = name;
	}

}
