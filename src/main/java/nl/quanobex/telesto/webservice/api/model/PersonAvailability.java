package nl.quanobex.telesto.webservice.api.model;

/**
 * Represents an availability of a person.  <br/>
 * 
 * 
 */
public enum PersonAvailability
{
	/** Free:1*/FREE(1),
	/** At Work:2*/AT_WORK(2),
	/** At Home:3*/AT_HOME(3),
	/** Travel:4*/TRAVEL(4),
	/** Private:5*/PRIVATE(5),
	UNDEFINED(-1);
	
	/**
	 * The type of availability.
	 */
	public final Integer type;
	
	private PersonAvailability(int type)
	{
		this.type = type;
	}
    /**
     * Matches the number as text, so "3" gives AT_HOME. Null, "03" or an unknown number gives
     * UNDEFINED.
     */
    public static PersonAvailability convert(String aAvailability)
    {
        for(PersonAvailability avail : PersonAvailability.values())
        {
            if(avail.type.toString().equals(aAvailability))
            {
                return avail;
            }
        }
        return UNDEFINED;
    }
}
