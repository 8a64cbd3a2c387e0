package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for DTAP information.
 */
public class DTAPWebservice
{

  private final Context  context;
  private final String   webserviceName;

  public DTAPWebservice(Context context)
  {
    this.context = context;
    // Server-side service name for the DTAP description call.
    webserviceName = "DTAPInformation";
  }

  /**
   * Retrive the DTAP description for the current version of the application
   *
   * @return the DTAP information
   */
  public Task<String> getDTAPDescription()
  {
    // Takes no parameters; the result is deserialized as a plain String.
    return Task.getTask(context, webserviceName, "getDTAPDescription", null, null, String.class);

  }
}
