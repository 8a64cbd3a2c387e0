package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.MobileEditable;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice specifically suited for editing and saving bo's This immediately
 * implies that this webservice cannot be used for other purposes
 *
 */
public class EditBOWebservice {
	private final Context context;
	private final String webserviceName;

	/**
	 * Construct a edit bo webservice for the given context
	 *
	 * @param con The context to use for the calls
	 */
	public EditBOWebservice(Context con) {
		context = con;
		// Server-side service name for loading and saving editables.
		webserviceName = "EditBoService";
	}

	/**
	 * Get some generic information on a person to be edited.
	 * 
	 * @return The edit that represents the person's generic settings that may be
	 *         edited
	 */
	public Task<MobileEditable> getMyPersonDetailsEditable() {
		// Takes no parameters; the editable returned here is what save expects back.
		return Task.getTask(context, webserviceName, "getMyPersonDetailsEditable", null, null, MobileEditable.class);
	}

	/**
	 * Save the given edit back into the database.
	 * 
	 * @param theValue The edit to save
	 * @return The success of the save
	 */
	public Task<Boolean> save(MobileEditable theValue) {
		// The editable goes under the server parameter "theEdit"; the result reports whether the
		// save succeeded.
		return Task.getTask(context, webserviceName, "save", new String[] { "theEdit" }, new Object[] { theValue },
				Boolean.class);
	}

}
