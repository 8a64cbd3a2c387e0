package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for devce Registration
 */
public class DeviceRegisterWebservice
{

  private final Context  context;
  private final String   webserviceName;

  public DeviceRegisterWebservice(Context con)
  {
    context = con;
    // Server-side service name shared by register and unregister.
    webserviceName = "DeviceRegistration";
  }

  /**
   * register the device
   *
   * @param twoWayToken   The token id fetched from the Authentication
   * @param deviceType    The type of the device
   * @param deviceVersion The android or iOS version
   * @param registrationId The push registration id of the device
   */
  public Task<Void> registerDevice(String twoWayToken, String deviceType, String deviceVersion, String registrationId)
  {
    // Java argument names differ from server names: deviceType goes as "devType", deviceVersion as
    // "devVersion", registrationId as "devId".
    return Task.getTask(context, webserviceName, "registerDevice", new String[]
            { "twoWayToken", "devType","devVersion", "devId" }, new Object[]
            { twoWayToken, deviceType, deviceVersion, registrationId }, Void.class);
  }

  /**
   * Sends the same four parameters as registerDevice, in the same order and with the same server
   * names.
   */
  public Task<Void> unregisterDevice(String twoWayToken, String deviceType, String deviceVersion, String registrationId)
  {
    return Task.getTask(context, webserviceName, "unregisterDevice", new String[]
            { "twoWayToken", "devType","devVersion", "devId" }, new Object[]
            { twoWayToken, deviceType, deviceVersion, registrationId }, Void.class);
  }
}
