/*
 * Sends raw bytes to the getScanResult operation of the ScanDataGrab remote service under the name
 * "data", and returns a Task typed to ScanResult.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.ScanResult;
import nl.quanobex.telesto.webservice.async.Task;

public class ScandataWebservice
{

    private final Context context;
    private final String webserviceName;

    public ScandataWebservice(Context context)
    {
        this.context = context;
        webserviceName = "ScanDataGrab";
    }

    /**
     * The byte array is placed in the values array as the same reference; no copy is taken here.
     */
    public Task<ScanResult> getScanResult(byte[] data)
    {
        return Task.getTask(context, this.webserviceName, "getScanResult", new String[]
                {
                    "data"
                }, new Object[]
                {
                    data
                }, ScanResult.class);
    }

}
