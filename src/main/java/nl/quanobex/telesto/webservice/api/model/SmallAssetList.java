package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

/**
 * Sendable List with SmallAssets 
 * 
 *
 */
public class SmallAssetList extends SendableList<SmallAsset> {


	public SmallAssetList(List<SmallAsset> listOfPersons) {
		super(listOfPersons);
	}
	
	protected SmallAssetList() {
		super();
	}

	@Override
	protected void sort() {
		// No need to sort (yet)
		
	}

}
