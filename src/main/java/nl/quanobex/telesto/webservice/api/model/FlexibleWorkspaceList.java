/*
 * Wraps FlexibleWorkspace results in a SendableList; sort is empty, so items keep the order in
 * which they were supplied.
 */
package nl.quanobex.telesto.webservice.api.model;

import java.util.List;

public class FlexibleWorkspaceList extends SendableList<FlexibleWorkspace> {

	public FlexibleWorkspaceList(List<FlexibleWorkspace> aResultList) {
		super(aResultList);
	}

	@SuppressWarnings("unused")
	protected FlexibleWorkspaceList() {
	}

	@Override
	protected void sort() {
		//No sorting required
	}
}
