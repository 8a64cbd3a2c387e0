/*
 * Fetches tasks from the TaskService remote service: all tasks, finished tasks, tasks matching an
 * ID, and the caller's own items as a StatusTypedTaskList. Calls without inputs pass null for both
 * the name and value arrays.
 */
package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import nl.quanobex.telesto.webservice.api.model.StatusTypedTaskList;
import nl.quanobex.telesto.webservice.api.model.TaskList;
import nl.quanobex.telesto.webservice.async.Task;

public class TaskWebservice
{

    private final Context context;
    private final String webserviceName;

    public TaskWebservice(Context con)
    {
        context = con;
        webserviceName = "TaskService";
    }

    public Task<TaskList> getAllTasks()
    {
        return Task.getTask(context, this.webserviceName, "getAllTasks", null, null, TaskList.class);
    }

    public Task<TaskList> getFinishedTasks()
    {
        return Task.getTask(context, this.webserviceName, "getFinishedTasks", null, null, TaskList.class);
    }

    /**
     * The code goes under "searchcode", and the result is read as a TaskList rather than a single
     * task.
     */
    public Task<TaskList> getTasksWithID(String code)
    {
        return Task.getTask(context, this.webserviceName, "getTasksWithID", new String[]
                {
                    "searchcode"
                }, new Object[]
                {
                    code
                }, TaskList.class);
    }

    /**
     * Unlike the other queries here, the result is read as a StatusTypedTaskList instead of a
     * TaskList.
     */
    public Task<StatusTypedTaskList> getMyTaskItems()
    {
        return Task.getTask(context, this.webserviceName, "getMyTaskItems", null, null, StatusTypedTaskList.class);
    }

}
