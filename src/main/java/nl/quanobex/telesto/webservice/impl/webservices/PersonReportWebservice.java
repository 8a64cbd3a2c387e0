package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.ActionList;
import nl.quanobex.telesto.webservice.api.model.CategorizedActionList;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for actions on persons
 *
 */
public class PersonReportWebservice {

	private final Context context;
	private final String webserviceName;

	public PersonReportWebservice(Context con) {
		context = con;
		// Server-side service name for actions on the current user.
		webserviceName = "MyActionsWebservice";
	}

	/**
	 * Do the given action on me/on myself/to me. e.g. a safety notification
	 *
	 * @param aAction The action to execute
	 * @param aComment The comment expanding on the action. May be <code> null </code>
	 *
	 * @return The report details of the reported action with the given comment
	 */
	public Task<ReportDetails> doActionOnMe(ActionDetails aAction, String aComment) {
		// The comment may be null; it goes under the server parameter "usrcomment", as in
		// doActionOnBo.
		return Task.getTask(context, webserviceName, "doActionOnMe", new String[] { "action", "usrcomment" },
				new Object[] { aAction, aComment }, ReportDetails.class);
	}

	/**
	 * Get a list with all the actions that the current authenticated user is able
	 * to perform.
	 *
	 * @return The list of actions
	 */
	public Task<ActionList> getActionsOfMe() {
		// Returns the actions available to the authenticated user; no parameters are sent.
		return Task.getTask(context, webserviceName, "getActionsOfMe", null, null, ActionList.class);
	}

	/**
	 * Get a list with all the categorized known actions that the current
	 * authenticated user is able to perform.
	 *
	 * @return The list of actions in categories
	 */
	public Task<CategorizedActionList> getCategorizedActionsOfMe() {
		// Same source as getActionsOfMe, but grouped into categories.
		return Task.getTask(context, webserviceName, "getCategorizedActionsOfMe", null, null,
				CategorizedActionList.class);
	}

}
