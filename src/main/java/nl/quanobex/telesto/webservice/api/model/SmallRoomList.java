/*
 * Wraps a list of SmallRoom for sending; sort does nothing.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class SmallRoomList extends SendableList<SmallRoom> {

	public SmallRoomList(List<SmallRoom> aList) {
		super(aList);
	}
	
	private SmallRoomList() {
		super();
	}

	@Override
	protected void sort() {
		// No need to sort yet...
		
	}

}
