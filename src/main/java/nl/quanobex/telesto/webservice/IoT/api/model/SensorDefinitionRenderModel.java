/*
 * Couples a connector with one definition for display; the connector can be replaced later, the
 * definition cannot.
 */
package nl.quanobex.telesto.webservice.IoT.api.model;

/**
 * Pairs a connector with a measurement point definition; rendered by the definition name.
 */
public class SensorDefinitionRenderModel {

	private ConnectorData point;

	private final MeasurementPointDefinition definition;

	public SensorDefinitionRenderModel( final ConnectorData aPoint, final MeasurementPointDefinition aDefinition ) {
		super();
		point = aPoint;
		definition = aDefinition;
	}

	/**
	 * Needs a non-null definition, otherwise this throws NullPointerException.
	 */
	@Override
    public String toString() {
		return definition.getName();
	}

	public ConnectorData getPoint() {
		return point;
	}

	public void setPoint( final ConnectorData point ) {
		this.point = point;
	}

	public MeasurementPointDefinition getDefinition() {
		return definition;
	}

}
