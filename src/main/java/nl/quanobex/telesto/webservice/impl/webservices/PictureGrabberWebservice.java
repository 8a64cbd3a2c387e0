/*
 * Requests pictures and icons from the ImageGrabber remote service for assets, rooms, people,
 * flexible workspaces, tasks, actions and taskbar entries. Each method makes one Task.getTask
 * call. That call gets the shared context, the fixed service name and an operation name. It also
 * gets an array of parameter names and an array of values matched to them by index, and
 * PictureResult.class as the result type. The caller receives the Task that getTask returns. The
 * instance holds only the context and the service name set in the constructor.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.BaseAndroidObject;
import nl.quanobex.telesto.webservice.api.model.FlexibleWorkspace;
import nl.quanobex.telesto.webservice.api.model.IconInformation;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.PictureRequest;
import nl.quanobex.telesto.webservice.api.model.PictureResult;
import nl.quanobex.telesto.webservice.api.model.PnType;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.api.model.TaskInformation;
import nl.quanobex.telesto.webservice.async.Task;

public class PictureGrabberWebservice
{

    private final Context context;
    /**
     * Set once in the constructor and passed to every call below, so all operations of this class
     * target the same remote service.
     */
    private final String webserviceName;

    public PictureGrabberWebservice(Context con)
    {
        context = con;
        webserviceName = "ImageGrabber";
    }

    /**
     * Names and values pair up by index, so reordering one array without the other would send the
     * asset under "width" and so on. The ints are boxed with new Integer because the values array
     * holds Objects; the order asset, width, height, version is kept by every sized request in
     * this class.
     */
    public Task<PictureResult> getPictureOfAsset(SmallAsset aTheAsset, int aMaxWidth, int aMaxHeight, int version)
    {
        return Task.getTask(context, this.webserviceName, "getPictureOfAsset", new String[]
                {
                        "asset", "width", "height", "version"
                }, new Object[]
                {
                        aTheAsset, new Integer(aMaxWidth),
                        new Integer(aMaxHeight),
                        new Integer(version)
                }, PictureResult.class);

    }

    /**
     * Same shape as the asset request, but the SmallRoom goes under the parameter name "room".
     */
    public Task<PictureResult> getPictureOfRoom(SmallRoom aTheAsset, int aMaxWidth, int aMaxHeight, int version)
    {
        return Task.getTask(context, this.webserviceName, "getPictureOfRoom", new String[]
                {
                        "room", "width", "height", "version"
                }, new Object[]
                {
                        aTheAsset, new Integer(aMaxWidth),
                        new Integer(aMaxHeight),
                        new Integer(version)
                }, PictureResult.class);

    }

    /**
     * Person requests use the parameter name "pers". Width, height and version follow in the same
     * order as for assets and rooms.
     */
    public Task<PictureResult> getPictureOfPerson(Person aTheAsset, int aMaxWidth, int aMaxHeight, int version)
    {

        return Task.getTask(context, this.webserviceName, "getPictureOfPerson", new String[]
                {
                        "pers", "width", "height", "version"
                }, new Object[]
                {
                        aTheAsset, new Integer(aMaxWidth),
                        new Integer(aMaxHeight),
                        new Integer(version)
                }, PictureResult.class);

    }

    /**
     * The workspace is sent under "wspace". The size limits and version are boxed and ordered
     * exactly as in the other sized picture requests.
     */
    public Task<PictureResult> getPictureOfFlexibleWorkspace(FlexibleWorkspace aWorkspace, int aMaxWidth,
                                                             int aMaxHeight, int version)
    {
        return Task.getTask(context, this.webserviceName, "getPictureOfFlexibleWorkspace", new String[]
                {
                        "wspace", "width", "height", "version"
                }, new Object[]
                {
                        aWorkspace, new Integer(aMaxWidth),
                        new Integer(aMaxHeight),
                        new Integer(version)
                }, PictureResult.class);
    }

    /**
     * Sends only the icon definition under "icon". No width, height or version goes with it,
     * unlike the picture requests above.
     */
    public Task<PictureResult> getIcon(IconInformation aIconDef)
    {
        return Task.getTask(context, this.webserviceName, "getIcon", new String[]
                {
                        "icon"
                }, new Object[]
                {
                        aIconDef
                }, PictureResult.class);
    }

    /**
     * The task goes under "task", followed by width, height and version in the usual order.
     */
    public Task<PictureResult> getPictureOfTask(TaskInformation aTask, int aMaxWidth, int aMaxHeight, int aVersion)
    {
        return Task.getTask(context, this.webserviceName, "getPictureOfTask", new String[]
                {
                        "task", "width", "height", "version"
                }, new Object[]
                {
                        aTask, new Integer(aMaxWidth),
                        new Integer(aMaxHeight),
                        new Integer(aVersion)
                }, PictureResult.class);
    }

    /**
     * The action details go under the parameter name "icon" together with a version. No size
     * limits are passed.
     */
    public Task<PictureResult> getIconOfAction(ActionDetails aTask, int aVersion)
    {
        return Task.getTask(context, this.webserviceName, "getIconOfAction", new String[]
                {
                        "icon", "version"
                }, new Object[]
                {
                        aTask, new Integer(aVersion)
                }, PictureResult.class);
    }

    /**
     * Pairs the type with the object passed under "uniqueID". Both values are placed in the array
     * as given, in that order.
     */
    public Task<PictureResult> getIconForTaskbar(PnType aType, BaseAndroidObject aUniqueId)
    {
        return Task.getTask(context, this.webserviceName, "getIconForTaskbar", new String[]
                {
                        "type", "uniqueID"
                }, new Object[]
                {
                        aType, aUniqueId
                }, PictureResult.class);
    }


    /**
     * The whole query travels as one PictureRequest under the name "request". Unlike the methods
     * above, no width, height or version is added here.
     */
    public Task<PictureResult> getPictureOrIcon(PictureRequest request)
    {
        return Task.getTask(context, this.webserviceName, "getPictureOrIcon", new String[]
                {
                    "request"
                }, new Object[]
                {
                    request
                }, PictureResult.class);
    }

}
