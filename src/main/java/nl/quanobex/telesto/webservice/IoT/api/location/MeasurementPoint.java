package nl.quanobex.telesto.webservice.IoT.api.location;

import java.io.Serializable;

/**
 * Measurement point of a location, identified by its code, with a display name. Serializable
 * because it travels inside intent extras and inside {@link LocationModel}.
 */
public class MeasurementPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;

	private String name;

	/**
	 * Leaves code and name null; used when the point is read from JSON.
	 */
	public MeasurementPoint() {
		super();
	}

	public MeasurementPoint( final String aCode, final String aName ) {
		code = aCode;
		name = aName;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
