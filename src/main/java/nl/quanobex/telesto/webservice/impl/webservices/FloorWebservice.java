package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspaceList;
import nl.quanobex.telesto.webservice.api.model.SmallFloorList;
import nl.quanobex.telesto.webservice.api.model.SmallProperty;
import nl.quanobex.telesto.webservice.api.model.SmallPropertyList;
import nl.quanobex.telesto.webservice.api.model.SmallRoomList;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for floor information
 */
public class FloorWebservice
{

  private final Context  context;
  private final String   webserviceName;

  public FloorWebservice(Context con)
  {
    context = con;
    // Server-side service name for floor, property and free-space lookups.
    webserviceName = "FloorInformation";
  }

  /**
   * Get a list with all the floors that the current authenticated user is on.
   *
   * @return The list of floors
   */
  public Task<SmallFloorList> getMyFloors()
  {
    // Each parameterless call here passes null for both names and values.
    return Task.getTask(context, webserviceName, "getMyFloors", null, null, SmallFloorList.class);
  }


  /**
   * Get a list with all the floors with flexible workspaces for the current
   * authenticated user.
   *
   * @return The list of floors
   */
  public Task<SmallFloorList> getMyFlexibleWorkspaceFloors()
  {
    return Task.getTask(context, webserviceName, "getMyFlexibleWorkspaceFloors", null, null, SmallFloorList.class);
  }

  /**
   * @return All available floors With a reservable room
   */
  public Task<SmallFloorList> getMyReservableRoomFloors()
  {
    return Task.getTask(context, webserviceName, "getMyReservableRoomFloors", null, null, SmallFloorList.class);
  }

  /**
   * @param aProperty The selected property
   * @return All available floors for the given property
   */
  public Task<SmallFloorList> getFloorsOfProperty(SmallProperty aProperty)
  {
    // Every property-based call below sends the property under the server parameter "theProperty".
    return Task.getTask(context, webserviceName, "getFloorsOfProperty", new String[]
    { "theProperty" }, new Object[]
    { aProperty }, SmallFloorList.class);
  }

  /**
   * @param aProperty The selected property
   * @return All available floors with flex workspaces for the given property
   */
  public Task<SmallFloorList> getFloorsOfPropertyWithFlexSpaces(SmallProperty aProperty)
  {
    return Task.getTask(context, webserviceName, "getFloorsOfPropertyWithFlexSpaces", new String[]
    { "theProperty" }, new Object[]
    { aProperty }, SmallFloorList.class);
  }

  /**
   * @param aProperty The selected property
   * @return All available floors with a reservable room for the given property
   */
  public Task<SmallFloorList> getFloorsOfPropertyWithReservableRooms(SmallProperty aProperty)
  {
    return Task.getTask(context, webserviceName, "getFloorsOfPropertyWithReservableRooms", new String[]
    { "theProperty" }, new Object[]
    { aProperty }, SmallFloorList.class);
  }

  /**
   * @return All available properties
   */
  public Task<SmallPropertyList> getPropertyList()
  {
    return Task.getTask(context, webserviceName, "getPropertyList", null, null, SmallPropertyList.class);
  }

  /**
   * @param aProperty The selected property
   * @return A list of all free/available rooms
   */
  public Task<SmallRoomList> getFreeRooms(SmallProperty aProperty)
  {
    // Returns rooms, not floors, for the given property.
    return Task.getTask(context, webserviceName, "getFreeRooms", new String[]
    { "theProperty" }, new Object[]
    { aProperty }, SmallRoomList.class);
  }

  /**
   * @param aProperty The selected property
   * @return A list of free/available Flexible workspaces
   */
  public Task<FlexibleWorkspaceList> getFreeFlexSpaces(SmallProperty aProperty)
  {
    // Returns workspaces, not floors, even though it is on the floor service.
    return Task.getTask(context, webserviceName, "getFreeFlexSpaces", new String[]
    { "theProperty" }, new Object[]
    { aProperty }, FlexibleWorkspaceList.class);
  }

}
