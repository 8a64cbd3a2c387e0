/*
 * Asks the VersionCheck remote service for its VersionDetails through one Task.getTask call that
 * has no inputs, with null passed for both the name and value arrays.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.VersionDetails;
import nl.quanobex.telesto.webservice.async.Task;

public class VersionWebservice
{

    private final Context context;
    private final String webserviceName;

    public VersionWebservice(Context con)
    {
        context = con;
        webserviceName = "VersionCheck";
    }

    public Task<VersionDetails> getVersionDetails()
    {
        return Task.getTask(context, this.webserviceName, "getVersionDetails", null, null, VersionDetails.class);
    }
}
