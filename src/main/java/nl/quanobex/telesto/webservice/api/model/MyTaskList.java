package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class MyTaskList extends SendableList<MyTaskInformation>{
	
	public MyTaskList() {
		super();
	}

	/**
	 * Basic constructor for list result.
	 * @param aResultList
	 */
	public MyTaskList(List<MyTaskInformation> aResultList) {
		super(aResultList);
	}

	/**
	 * The list is kept in the order received.
	 */
	@Override
	protected void sort() {
		// There is no standard filter order. 
	}
}
