/*
 * Wraps a list of Reservation for sending; sort does nothing, and the single-argument constructor
 * does not call it.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class ReservationList extends SendableList<Reservation> {
	
	public ReservationList(List<Reservation> theList) {
		super(theList);
	}
	
	protected ReservationList() {
		super();
	}

	@Override
	protected void sort() {
		// No need to sort (yet)
		
	}
	
	
}
