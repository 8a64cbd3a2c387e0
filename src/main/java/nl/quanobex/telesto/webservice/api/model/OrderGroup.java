package nl.quanobex.telesto.webservice.api.model;

/**
 * The group an order belongs to.
 * 
 * @see MyTaskInformation
 */
public class
OrderGroup extends BaseAndroidObject {
	
	/**
	 * The uniqueId and name are passed straight to BaseAndroidObject.
	 */
	public OrderGroup(String uniqueId, String name) {
		super(uniqueId, name);
	}

}
