package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

/**
 * Public class that represents a list of contracts 
 *
 */
public class ContractList extends SendableList<Contract>
{
	public ContractList()
	{
		super();
	}
	
	public ContractList(final List<Contract> theList)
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
