package nl.quanobex.telesto.planonpa.models;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.api.model.SmallPropertyList;

/**
 * This class creates an ordered list of properties with the most recently used
 * at the front of the list. It also stores the most recently used properties 
 * for quick retrieval. 
 * 
 **/
public class OrderedPropertyList {
	private final static int MAX_MOSTRECENT = 3;
	private final static String MOSTRECENT_KEY = "mostrecentproperties";

	private final List<SmallProperty> orderedPropertyList;
	private final PlanonAccountManager am;
	private final Activity context;
	private int mostRecentCount = 0;

	//
	// Constructor
	//

	public OrderedPropertyList (Activity context, SmallPropertyList propertyList) {
		this.context = context;
		
		orderedPropertyList = new ArrayList<SmallProperty> ();
		am = PlanonAccountManager.getInstance();

		// Add the most recent items
		addMostRecentFromPrefs (propertyList);
		
		// Add the rest of the list
		orderedPropertyList.addAll(propertyList.resultList);
	}

	//
	// Private
	//

	private void addMostRecentFromPrefs (SmallPropertyList propertyList) {
		String readData = am.getStringDataFromAccount(MOSTRECENT_KEY);

		if (readData != null) {
			String[] split = readData.split (",");

			mostRecentCount = 0;

			SmallProperty[] propertyArray = new SmallProperty[propertyList.resultList.size()];
			propertyList.resultList.toArray (propertyArray);

			for (String id : split) {
				XLog.debug("Run for: " + id);

				for (SmallProperty property : propertyArray) {
					XLog.debug("Run for: " + property);

					if (property.uniqueID.equals (id)) {
						++mostRecentCount;
						orderedPropertyList.add (property);
						propertyList.resultList.remove(property);
					}
				}
			}
		}
	}

	private void saveMostRecent () {

		// Check the most recent we need to save
		int size = Math.min (getMostRecentCount(), MAX_MOSTRECENT);

		// Check if the ordered list is large enough
		size = Math.min(size, orderedPropertyList.size());

		// Insert all ids
		String saveData = "";
		for (int i = 0; i < size; ++i) {
			// Insert ID
			saveData += orderedPropertyList.get (i).uniqueID;

			// If last item, no comma at the end
			if (i != size - 1) {
				saveData += ",";
			}
		}

		am.setStringDataInAccount (MOSTRECENT_KEY, saveData);
	}


	//
	// Public
	//

	public int getCount() {
		return orderedPropertyList.size();
	}

	public int getMostRecentCount () {
		return mostRecentCount;
	}

	public SmallProperty getProperty (int index) {
		return orderedPropertyList.get(index);
	}

	public String[] getPropertyNames() {
		String[] names = new String[orderedPropertyList.size()];

		for (int i = 0; i < names.length; i++) {
			names[i] = orderedPropertyList.get(i).name;
		}

		return names;
	}

	public void setMostRecentFromIndex (int index) {
		SmallProperty property = orderedPropertyList.get(index);
		orderedPropertyList.remove(index);
		orderedPropertyList.add(0, property);

		// If the item was not yet a most recent one, grow the count up to the maximum
		if (index >= getMostRecentCount() && getMostRecentCount() < MAX_MOSTRECENT) {
			++mostRecentCount;
		}

		// Save most recent list
		saveMostRecent();
	}
}
