/*
 * A SendableList of TaskInformation whose sort hook is empty, so tasks keep the order they were
 * given in.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class TaskList extends SendableList<TaskInformation> {

	public TaskList() {
		super();
	}

	public TaskList(List<TaskInformation> listOfAlarm) {
		super(listOfAlarm);
	}

	@Override
	protected void sort() {
	}
}
