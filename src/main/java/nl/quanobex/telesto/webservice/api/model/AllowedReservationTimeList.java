package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

/**
 * Public class that is used to send a list of allowed TimeFrames for a space reservation
 *
 */
public class AllowedReservationTimeList extends SendableList<TimeFrame>
{
    public AllowedReservationTimeList()
    {
        super();
    }

	public AllowedReservationTimeList(final List<TimeFrame> theList)
	{
		super(theList);
	}
	
	/**
	 * Empty on purpose so the received order is kept.
	 */
	@Override
	protected void sort() 
	{
		// Keeps the received order

	}

}
