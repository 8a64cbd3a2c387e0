/*
 * Calls the RoomReportInformation remote service about actions on rooms. It can list the actions a
 * room offers, perform one with a user comment, fetch open or completed reports, or ask whether
 * any report exists. Every method hands Task.getTask the service name, an operation name,
 * parameter names matched by index to the values, and the class the result is read as.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.ActionDetails;
import nl.quanobex.telesto.webservice.api.model.ActionList;
import nl.quanobex.telesto.webservice.api.model.ReportDetails;
import nl.quanobex.telesto.webservice.api.model.ReportList;
import nl.quanobex.telesto.webservice.api.model.SmallRoom;
import nl.quanobex.telesto.webservice.async.Task;

public class RoomReportWebservice
{

    private final Context context;
    private final String webserviceName;

    public RoomReportWebservice(Context con)
    {
        context = con;
        webserviceName = "RoomReportInformation";
    }

    /**
     * The room is sent under the name "asset" and the comment under "usrcomment". The three values
     * must stay in the same order as the three names, and the result is read as ReportDetails.
     */
    public Task<ReportDetails> doActionOnBo(SmallRoom aBrokenItem, ActionDetails aAction, String aComment)
    {
        return Task.getTask(context, this.webserviceName, "doActionOnBo", new String[]
                {
                        "asset", "action", "usrcomment"
                }, new Object[]
                {
                        aBrokenItem, aAction, aComment
                }, ReportDetails.class);
    }

    /**
     * The room goes under "actionable" here. The three report queries below send it under "action"
     * instead.
     */
    public Task<ActionList> getActionsOfBo(SmallRoom aActionable)
    {
        return Task.getTask(context, this.webserviceName, "getActionsOfBo", new String[]
                {
                        "actionable"
                }, new Object[]
                {
                        aActionable
                }, ActionList.class);
    }

    /**
     * Returns the reports as a ReportList. The input is the same single room under "action" that
     * hasReportedActions and getCompletedReportedActions use.
     */
    public Task<ReportList> getReportedActions(SmallRoom aActionable)
    {
        return Task.getTask(context, this.webserviceName, "getReportedActions", new String[]
                {
                        "action"
                }, new Object[]
                {
                        aActionable
                }, ReportList.class);
    }
    /**
     * Same input as getReportedActions, but the result is read as a Boolean instead of a
     * ReportList.
     */
    public Task<Boolean> hasReportedActions(SmallRoom aActionable)
    {
        return Task.getTask(context, this.webserviceName, "hasReportedActions", new String[]
                {
                        "action"
                }, new Object[]
                {
                        aActionable
                }, Boolean.class);
    }

    public Task<ReportList> getCompletedReportedActions(SmallRoom aActionable)
    {
        return Task.getTask(context, this.webserviceName, "getCompletedReportedActions", new String[]
                {
                        "action"
                }, new Object[]
                {
                        aActionable
                }, ReportList.class);
    }
}
