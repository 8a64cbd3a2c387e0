/*
 * Queries and books rooms through the RoomInformation remote service. It looks rooms up by code or
 * space code, lists them, reads reservations, and reserves, extends or ends a reservation. Each
 * method is one Task.getTask call with parallel name and value arrays, and calls without inputs
 * pass null for both arrays. Dates are placed in the value array as given, with no conversion
 * here.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import java.util.Date;

import nl.quanobex.telesto.webservice.api.model.AllowedReservationTimeList;
import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.api.model.ReservationList;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.api.model.SmallRoomList;
import nl.quanobex.telesto.webservice.async.Task;

public class RoomWebservice
{

    private final Context context;
    private final String webserviceName;

    public RoomWebservice(Context con)
    {
        context = con;
        webserviceName = "RoomInformation";
    }

    /**
     * Sends the code under "searchcode", the same name getRoomWithSpaceCode uses. Only the
     * operation name tells the two lookups apart.
     */
    public Task<SmallRoom> getRoomWithCode(String code)
    {
        return Task.getTask(context, this.webserviceName, "getRoomWithCode", new String[]
                {
                        "searchcode"
                }, new Object[]
                {
                        code
                }, SmallRoom.class);
    }

    public Task<SmallRoomList> getAllRooms()
    {
        // No inputs, so the names array and the values array are both null rather than empty.
        return Task.getTask(context, this.webserviceName, "getAllRooms", null, null, SmallRoomList.class);
    }


    public Task<SmallRoom> getRoomWithSpaceCode(String aCode)
    {
        return Task.getTask(context, this.webserviceName, "getRoomWithSpaceCode", new String[]
                {
                        "searchcode"
                }, new Object[]
                {
                        aCode
                }, SmallRoom.class);
    }

    /**
     * Two overloads share the operation name getReservation. This one names the room
     * "originalRoom", while the ranged overload sends three values under "oRoom", "start" and
     * "end", so the two calls differ in parameter names and count.
     */
    public Task<ReservationList> getReservation(SmallRoom aRoom)
    {
        return Task.getTask(context, this.webserviceName, "getReservation", new String[]
                {
                        "originalRoom"
                }, new Object[]
                {
                        aRoom
                }, ReservationList.class);
    }

    /**
     * aStart and aEnd are sent as given. Nothing here checks that start comes before end or that
     * either date is non-null.
     */
    public Task<ReservationList> getReservation(SmallRoom aRoom, Date aStart, Date aEnd)
    {
        return Task.getTask(context, this.webserviceName, "getReservation", new String[]
                {
                        "oRoom", "start", "end"
                }, new Object[]
                {
                        aRoom, aStart, aEnd
                }, ReservationList.class);
    }

    /**
     * The room, start and end values follow the name order "oRoom", "start", "end", and the result
     * is read as a Boolean.
     */
    public Task<Boolean> reserveRoom(SmallRoom aRoom, Date aStart, Date aEnd)
    {
        return Task.getTask(context, this.webserviceName, "reserveRoom", new String[]
                {
                "oRoom", "start", "end"
                }, new Object[]
                {
                        aRoom, aStart, aEnd
                }, Boolean.class);
    }

    /**
     * Sends the room, the existing reservation and only a new end date. No start date is passed
     * for an extension.
     */
    public Task<Boolean> extendReservation(SmallRoom aRoom, Reservation aRes, Date aEnd)
    {
        return Task.getTask(context, this.webserviceName, "extendReservation", new String[]
                {
                        "oRoom", "reservation", "end"
                }, new Object[]
                {
                        aRoom, aRes, aEnd
                }, Boolean.class);
    }

    /**
     * Void.class is the result type, so the returned Task carries no value for callers to read.
     */
    public Task<Void> endReservation(SmallRoom aArg0, Reservation aArg1)
    {
        return Task.getTask(context, this.webserviceName, "endReservation", new String[]
                {"oRoom", "reservation"}, new Object[]
                {aArg0, aArg1}, Void.class);

    }

    /**
     * Takes only the room, under "oRoom", and reads the result as an AllowedReservationTimeList.
     */
    public Task<AllowedReservationTimeList> getAllowedreservationTimes(SmallRoom aArg0)
    {
        return Task.getTask(context, this.webserviceName, "getAllowedreservationTimes", new String[]
                {"oRoom"}, new Object[]
                {aArg0}, AllowedReservationTimeList.class);
    }

}
