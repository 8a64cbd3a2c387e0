package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class ReportList extends SendableList<ReportDetails>
{

	public ReportList()
	{
		super();
	}
	
	public ReportList(List<ReportDetails>  aResultList)
	{
		super(aResultList);
	}

	/**
	 * Unlike PersonList, no search ranking or size cap is applied here.
	 */
	@Override
	protected void sort() 
	{
		// Reports keep the order in which they were received.
	}

}
