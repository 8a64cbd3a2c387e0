package nl.quanobex.telesto.webservice.IoT.api.model;

import java.util.Collections;
import java.util.List;

/**
 * Response object with a list that has a ConnectorData per connector.
 */
public class ConnectorSelectorResult {

	/**
	 * Always non-null when the no-argument constructor is used; that empty list is immutable.
	 */
	private final List<ConnectorData> connectorList;

	public ConnectorSelectorResult() {
		connectorList = Collections.emptyList();
	}

	public ConnectorSelectorResult( final List<ConnectorData> aConnectorList ) {
		super();
		// Enforced only when assertions are enabled; otherwise a null list is stored as given.
		assert aConnectorList != null;
		connectorList = aConnectorList;
	}

	public List<ConnectorData> getConnectorList() {
		return connectorList;
	}

}
