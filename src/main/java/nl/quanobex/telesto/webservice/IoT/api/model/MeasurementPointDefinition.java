/*
 * Mutable code-and-name pair; the two-argument constructor goes through the setters, and the
 * no-argument one leaves both null.
 */
package nl.quanobex.telesto.webservice.IoT.api.model;

public class MeasurementPointDefinition {

    private String code;

    private String name;

	public MeasurementPointDefinition() {
		super();
	}

	public MeasurementPointDefinition( final String aCode, final String aName ) {
		setCode( aCode );
		setName( aName );
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setCode( final String aCode ) {
		code = aCode;
	}

	public void setName( final String aName ) {
		name = aName;
	}

}
