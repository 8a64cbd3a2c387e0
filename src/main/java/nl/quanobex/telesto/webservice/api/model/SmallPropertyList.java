/*
 * Wraps a list of SmallProperty for sending; its sort does nothing.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class SmallPropertyList extends SendableList<SmallProperty>{
	
	public SmallPropertyList(List<SmallProperty> aList) {
		super(aList);
	}
	
	private SmallPropertyList() {
		super();
	}

	@Override
	protected void sort() {
		// No need to sort (yet)
		
	}

}
