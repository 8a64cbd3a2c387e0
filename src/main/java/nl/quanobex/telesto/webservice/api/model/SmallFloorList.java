/*
 * A list of floors sent together with myFloorIndex, a position carried as JSON key findex.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

public class SmallFloorList extends SendableList<SmallFloor>{

	@Expose
	@SerializedName("findex")
	@Since(1.0)
	public final int myFloorIndex;
	
	/**
	 * Empty Constructor needed for not busting things...
	 */
	public SmallFloorList() {
		super();
		
		// -1 marks that no index was given; neither constructor checks the index against the list
		// size.
		this.myFloorIndex = -1;
	}
	
	public SmallFloorList(List<SmallFloor> aResultList, final int aFloorIndex) {
		super(aResultList);
		
		this.myFloorIndex = aFloorIndex;
	}

	@Override
	protected void sort() {
		// No need to sort (yet)
		
	}

}
