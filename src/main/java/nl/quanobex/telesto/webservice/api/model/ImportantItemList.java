/*
 * Holds ImportantItem results for sending; sort does nothing, so the supplied order is kept.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class ImportantItemList extends SendableList<ImportantItem> {
	
	@SuppressWarnings("unused")
	public ImportantItemList(){
	}
	
	public ImportantItemList(List<ImportantItem> aResultList) {
		super(aResultList);
	}

	@Override
	protected void sort() {
		// No ordering required

	}

}
