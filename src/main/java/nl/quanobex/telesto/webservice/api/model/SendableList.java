package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract ListClass that contains the maximum items in the list that the webservice replies with the searchquery
 * 
 *
 * @param <E> Must be a sendable object.
 */
public abstract class SendableList<E> {
	
	@Expose
	@SerializedName("list")
	@Since(1.0)
	public final List<E> resultList;
	protected String searchQuery;
	
	/**
	 * This constructor never calls sort and leaves searchQuery null.
	 */
	public SendableList(List<E> aResultList) {
		super();
		this.resultList = aResultList;
	}
	
	/**
	 * Constructor for a list of items with the search query; sorts the list.
	 * 
	 * @param aResultList
	 * @param aSearchQuery
	 */
	public SendableList(List<E> aResultList, final String aSearchQuery) {
		super();
		this.resultList = aResultList;
		this.searchQuery = aSearchQuery;
		
		// Runs before any subclass constructor body, so an override must not rely on subclass
		// fields.
		this.sort();
	}
	
	/**
	 * Constructor for an empty list.
	 */
	protected SendableList() {
		// Gives deserialized or empty lists a non-null list.
		this.resultList = new ArrayList<E>();
	}
	
	/**
	 * Sorts the list.
	 */
	protected abstract void sort();

}
