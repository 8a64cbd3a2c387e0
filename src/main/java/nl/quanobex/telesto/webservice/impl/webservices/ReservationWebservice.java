/*
 * Wraps the single reportShow operation of the ReservationService remote service. The Reservation
 * goes under the parameter name "res", and the Task returned by Task.getTask is typed to a Boolean
 * result.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.Reservation;
import nl.quanobex.telesto.webservice.async.Task;

public class ReservationWebservice
{

    private final String webserviceName;
    private Context context;

    public ReservationWebservice(Context context)
    {
        this.context = context;
        webserviceName = "ReservationService";
    }

    public Task<Boolean> reportShow(Reservation aReserv)
    {
        return Task.getTask(context, this.webserviceName, "reportShow", new String[]
                {
                    "res"
                }, new Object[]
                {
                    aReserv
                }, Boolean.class);
    }

}
