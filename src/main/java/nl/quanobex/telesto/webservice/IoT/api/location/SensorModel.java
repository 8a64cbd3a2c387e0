/*
 * Serializable holder of five free-form public strings, accessed directly without getters or
 * setters.
 */
package nl.quanobex.telesto.webservice.IoT.api.location;

import java.io.Serializable;

public class SensorModel implements Serializable {

	public String customFive;

	public String customFour;

	public String customOne;

	public String customThree;

	public String customTwo;

}
