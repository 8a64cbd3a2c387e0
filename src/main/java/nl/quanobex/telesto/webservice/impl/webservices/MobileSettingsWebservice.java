package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.MobileSettings;
import nl.quanobex.telesto.webservice.api.model.RemoteServerTime;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * API webservice call that retrieves general (app-related) settings and
 * properties that are used by the mobile apps
 *
 */
public class MobileSettingsWebservice {
	private final Context context;
	private final String webserviceName;

	public MobileSettingsWebservice(Context con) {
		context = con;
		// Server-side service name for app settings and server time.
		webserviceName = "MobileSettings";
	}

	/**
	 * Get the general mobile settings.
	 *
	 * @return The mobile settings
	 */
	public Task<MobileSettings> getSettings() {
		return Task.getTask(context, webserviceName, "getSettings", null, null, MobileSettings.class);
	}

	/**
	 * Retrieve the current time according to the server. Because we don't know the
	 * time zone of the current mobile device, this means that the local time will
	 * not suddenly be chosen to be time zone coupled with summertime or wintertime.
	 * Therefore, the server provides us with the current GMT time and the offset in
	 * milliseconds. This offset can be added or subtracted to/from the current
	 * timestamp so that we know which time the server in its own culture thinks it is.
	 *
	 * @return the time provided by the server (including GMT offset)
	 */
	public Task<RemoteServerTime> getServerTime() {
		// The result carries GMT time plus an offset in milliseconds, so device time zone settings
		// do not affect it.
		return Task.getTask(context, webserviceName, "getServerTime", null, null, RemoteServerTime.class);
	}

}
