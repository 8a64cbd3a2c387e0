package nl.quanobex.telesto.webservice.api.model;

/**
 * Contains the possible show statuses of a person
 *
 */
public enum ShowStatus {
	
	/**
	 * These numbers are what convert matches, as decimal text.
	 */
	UNKNOWN(1),
	SHOWN_UP(2),
	NO_SHOW(3);
	
	public final Integer type;
	
	ShowStatus(final int intType) {
		this.type = intType;
	}
	
	/**
	 * Converts the string value of the type to ShowStatus
	 * 
	 * @param aAvailability
	 * @return the converted status, UNKNOWN if no match
	 */
	public static ShowStatus convert(final String aAvailability) {
		for (ShowStatus avail : ShowStatus.values()) {
			// "2" gives SHOWN_UP. Null or any unmatched text falls through to UNKNOWN.
			if (avail.type.toString().equals(aAvailability)) {
				return avail;
			}
		}
		
		return UNKNOWN;
	}
}
