package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallFloor;
import nl.quanobex.telesto.webservice.async.Task;

/**
 * Webservice class for actions with floor pictures
 */
public class CadViewerWebservice
{

  private final Context  context;
  private final String   webserviceName;

  public CadViewerWebservice(Context con)
  {
    context = con;
    // Server-side service name for all floor-picture calls in this class.
    webserviceName = "CadViewer";
  }

  /**
   * Get the floor picture for my own room
   *
   * @return The picture result
   */
  public Task<PictureResult> getMyFloorPlan(int width, int height)
  {
    // Width and height are autoboxed into the values array in the same order as their names.
    return Task.getTask(context, webserviceName, "getMyFloorPlan", new String[]
    { "width", "height" }, new Object[]
    { width, height }, PictureResult.class);

  }


  /**
   * Get the floor picture for an empty flexible workspace. <b>If there are
   * multiple workspaces without floor bitmap information, only one will be
   * shown</b>
   *
   * @param aWidth  The desired width of the image.
   * @param aHeight The desired height of the image.
   * @return The picture result
   */
  public Task<PictureResult> getFreeFlexibleWorkspaces(int aWidth, int aHeight)
  {
    // Same width/height parameter pair as getMyFloorPlan; only the server method differs.
    return Task.getTask(context, webserviceName, "getFreeFlexibleWorkspaces", new String[]
    { "width", "height" }, new Object[]
    { aWidth, aHeight }, PictureResult.class);
  }

  /**
   * Get the floor drawing with the given person's room is marked
   *
   * @param aThePerson The person to mark in the room
   * @param aWidth     The desired width of the image.
   * @param aHeight    The desired height of the image.
   * @return The drawing as JPG
   */
  public Task<PictureResult> getUserFloorPlan(Person aThePerson, int aWidth, int aHeight)
  {
    // The person goes under the server parameter "pers", ahead of width and height.
    return Task.getTask(context, webserviceName, "getUserFloorPlan", new String[]
    { "pers", "width", "height" }, new Object[]
    { aThePerson, aWidth, aHeight }, PictureResult.class);
  }

  /**
   * Get the floor plan with the given Asset marked
   *
   * @param aAsset  The Asset to mark in the room.
   * @param aWidth  The desired width of the image.
   * @param aHeight The desired height of the image.
   * @return The drawing as JPG
   */
  public Task<PictureResult> getSameAssetOnFloorplan(SmallAsset aAsset, int aWidth, int aHeight)
  {
    // Calls the server method "getUserFloorPlan" with an "asset" parameter instead of "pers", so
    // it reuses the person floor-plan method name.
    return Task.getTask(context, webserviceName, "getUserFloorPlan", new String[]
    { "asset", "width", "height" }, new Object[]
    { aAsset, aWidth, aHeight }, PictureResult.class);
  }

  /**
   * Get the drawing of a floor. This returns the outlines of all the spaces that
   * exist on the floor
   *
   * @param aFloor  The floor to retrieve
   * @param aWidth  The desired width of the image. Note that when the floor plan
   *                has a different ratio, the images aspect ratio may be different
   *                from the one given here.
   * @param aHeight The desired height of the image. Note that when the floor plan
   *                has a different ratio, the images aspect ratio may be different
   *                from the one given here.
   * @return The drawing as JPG
   */
  public Task<PictureResult> getFloorDrawing(SmallFloor aFloor, int aWidth, int aHeight)
  {
    // The returned image may not keep the requested aspect ratio when the floor plan's ratio
    // differs.
    return Task.getTask(context, webserviceName, "getFloorDrawing", new String[]
    { "floor", "width", "height" }, new Object[]
    { aFloor, aWidth, aHeight }, PictureResult.class);
  }

  /**
   * Get the drawing of a floor, where all the free flexible workspaces are
   * highlighted. This returns the outlines of all the spaces that exist on the
   * floor
   *
   * @param aFloor  The floor to retrieve
   * @param aWidth  The desired width of the image. Note that when the floor plan
   *                has a different ratio, the images aspect ratio may be different
   *                from the one given here.
   * @param aHeight The desired height of the image. Note that when the floor plan
   *                has a different ratio, the images aspect ratio may be different
   *                from the one given here.
   * @return The drawing as JPG
   */
  public Task<PictureResult> getFloorFlexplaceDrawing(SmallFloor aFloor, int aWidth, int aHeight)
  {
    // Same parameters as getFloorDrawing; only the server method name differs.
    return Task.getTask(context, webserviceName, "getFloorFlexplaceDrawing", new String[]
    { "floor", "width", "height" }, new Object[]
    { aFloor, aWidth, aHeight }, PictureResult.class);
  }

}
