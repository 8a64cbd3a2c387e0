/*
 * Turns a GenericTypeObject into a concrete room, person or asset by asking the TaskTypeGrabber
 * remote service. Each method passes the generic object under a parameter name matching its
 * target, "room", "pers" or "asset". It reads the result as SmallRoom, Person or SmallAsset.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.GenericTypeObject;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.api.model.SmallAsset;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.async.Task;

public class TaskTypeGrabberInformation
{

    private final Context context;
    private final String webserviceName;

    public TaskTypeGrabberInformation(Context con)
    {
        context = con;
        webserviceName = "TaskTypeGrabber";

    }

    /**
     * The caller chooses the method, so the result type follows from that choice. Nothing here
     * checks that the GenericTypeObject actually describes a room.
     */
    public Task<SmallRoom> grabSmallRoom(GenericTypeObject aRoom)
    {
        return Task.getTask(context, this.webserviceName, "grabSmallRoom", new String[]
                {
                        "room"
                }, new Object[]
                {
                        aRoom
                }, SmallRoom.class);
    }

    public Task<Person> grabPerson(GenericTypeObject aPerson)
    {
        return Task.getTask(context, this.webserviceName, "grabPerson", new String[]
                {
                        "pers"
                }, new Object[]
                {
                        aPerson
                }, Person.class);
    }

    public Task<SmallAsset> grabAsset(GenericTypeObject aAsset)
    {
        return Task.getTask(context, this.webserviceName, "grabAsset", new String[]
                {
                        "asset"
                }, new Object[]
                {
                        aAsset
                }, SmallAsset.class);
    }
}
