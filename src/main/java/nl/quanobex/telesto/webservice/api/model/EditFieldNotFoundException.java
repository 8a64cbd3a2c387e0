package nl.quanobex.telesto.webservice.api.model;

/**
 * Public class that represents the exception raised when an edit field is not found
 * within an edit form. 
 * 
 *
 */
public class EditFieldNotFoundException extends Exception
{

	public EditFieldNotFoundException(final String aName)
	{
		// The message puts the name in brackets, for example "Could not find field [Surface]".
		super("Could not find field ["+aName+"]");
	}
	
}
