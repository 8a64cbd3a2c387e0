/*
 * Immutable holder for one preset configuration: a frequency plan key, a band key (null in the EU
 * preset) and the default, maximum and minimum data rate keys, all as strings.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

public class IoTConfigurationSet
{

	private final String frequencyplan;
	private final String band;
	private final String drDefault;
	private final String drMax;
	private final String drMin;

	public IoTConfigurationSet(final String frequencyplan, final String band, final String drDefault, final String drMax, final String drMin)
	{
		this.frequencyplan = frequencyplan;
		this.band = band;
		this.drDefault = drDefault;
		this.drMax = drMax;
		this.drMin = drMin;
	}

	public String getBand()
	{
		return band;
	}

	public String getDrDefault()
	{
		return drDefault;
	}

	public String getDrMax()
	{
		return drMax;
	}

	public String getDrMin()
	{
		return drMin;
	}

	public String getFrequencyPlan()
	{
		return frequencyplan;
	}
}
