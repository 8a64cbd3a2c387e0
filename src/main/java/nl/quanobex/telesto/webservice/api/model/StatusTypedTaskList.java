/*
 * Groups tasks into completed, pending and in-progress TaskList buckets for one response, under
 * JSON keys cTasks, pTasks and iTasks.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class StatusTypedTaskList {
	
	@Expose
	@SerializedName("cTasks")
	@Since(1.0)
	public final TaskList completedTasks;

	@Expose
	@SerializedName("pTasks")
	@Since(1.0)
	public final TaskList pendingTasks;

	@Expose
	@SerializedName("iTasks")
	@Since(1.0)
	public final TaskList inProgressTasks;

	/**
	 * Empty constructor needed for not busting things...
	 */
	public StatusTypedTaskList() {
		super();
		
		// These are fresh TaskList instances rather than null, so a Gson result lacking a key
		// still holds an object in that field; the other constructor stores whatever it is given,
		// null included.
		this.completedTasks = new TaskList();
		this.pendingTasks = new TaskList();
		this.inProgressTasks = new TaskList();
	}
	
	public StatusTypedTaskList(final TaskList comp, final TaskList pend, final TaskList inpr) {
		super();
		
		this.completedTasks = comp;
		this.pendingTasks = pend;
		this.inProgressTasks = inpr;
	}
	
}
