package nl.quanobex.telesto.webservice.api.model;

/**
 * A special kind of field. EditValue stores it under "fmt".
 */
public enum MobileFieldType {
	/**
	 * Indicates that the field holds an e-mail address
	 */
	Email,
	/**
	 * Indicates that the field holds a phone number
	 */
	Phone,
	/**
	 * Indicates that the field holds a space
	 */
	Space
}
