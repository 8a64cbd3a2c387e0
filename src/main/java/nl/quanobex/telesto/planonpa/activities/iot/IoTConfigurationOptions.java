/*
 * Provides the choices offered for configuring a sensor (region, frequency plan, band and data
 * rate) as key/value lists, plus fixed EU and US presets. Each list is built once on first request
 * and cached. The lookup methods find a display value by key through the same linear search, and
 * getPreset returns the preset keys for a region code.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IoTConfigurationOptions
{
    /**
     * Each list is null until its getter first builds it; later calls return the same instance.
     */
    private List<KeyValue> configOptions;
    private List<KeyValue> datarates;
    private List<KeyValue> bands;

    private List<KeyValue> frequencyPlan;
    /**
     * Preset values are keys into the lists below and not display text: US_FREQUENCY "5" maps to
     * "US915 Hybrid" and US_BAND "1" maps to "CH:8-15".
     */
    private static final String US_FREQUENCY = "5";
    private static final String US_BAND = "1";
    private static final String US_DEFAULT_DATA_RATE = "3";
    private static final String US_MAX_DATA_RATE = "3";
    private static final String US_MIN_DATA_RATE = "1";

    private static final String EU_FREQUENCY = "3";
    private static final String EU_DEFAULT_DATA_RATE = "5";
    private static final String EU_MAX_DATA_RATE = "5";
    private static final String EU_MIN_DATA_RATE = "3";

    public static final String STATE_PRESET = "PRESET";
    public static final String STATE_MANUAL = "MANUAL";

    public static final String CONFIG_EU = "EU";
    public static final String CONFIG_US = "US";

    /**
     * Returns the value of the first option whose key equals the given key, or null if none
     * matches. The key argument must not be null, because equals is called on it; option keys may
     * be null.
     */
    private String getValue(final List<KeyValue> options, final String key)
    {
        for (final KeyValue option : options)
        {
            if (key.equals(option.getKey()))
            {
                return option.getValue();
            }
        }
        return null;
    }

    public String getBand(final String key)
    {
        return getValue(getBands(), key);
    }

    public List<KeyValue> getBands()
    {
        if (bands == null)
        {
            bands = new ArrayList<>();
            // The first entry, with a null key and empty text, stands for no choice; lookups
            // cannot find it because they require a non-null key.
            bands.add(new KeyValue(null, ""));
            bands.add(new KeyValue("0", "CH:0-7"));
            bands.add(new KeyValue("1", "CH:8-15"));
            bands.add(new KeyValue("2", "CH:16-23"));
            bands.add(new KeyValue("3", "CH:24-31"));
            bands.add(new KeyValue("4", "CH:32-39"));
            bands.add(new KeyValue("5", "CH:40-47"));
            bands.add(new KeyValue("6", "CH:48-55"));
            bands.add(new KeyValue("7", "CH:56-63"));

        }
        return bands;
    }

    public String getConfigOption(final Context context, final String key)
    {
        return getValue(getConfigOptions(context), key);
    }

    public List<KeyValue> getConfigOptions(final Context context)
    {
        if (configOptions == null)
        {
            // The region options use the region code as both key and display text.
            configOptions = new ArrayList<>();
            configOptions.add(new KeyValue(CONFIG_EU, CONFIG_EU));
            configOptions.add(new KeyValue(CONFIG_US, CONFIG_US));
        }
        return configOptions;
    }

    public List<KeyValue> getDataRates()
    {
        if (datarates == null)
        {
            datarates = new ArrayList<>();
            datarates.add(new KeyValue(null, ""));
            datarates.add(new KeyValue("0", "DR0"));
            datarates.add(new KeyValue("1", "DR1"));
            datarates.add(new KeyValue("2", "DR2"));
            datarates.add(new KeyValue("3", "DR3"));
            datarates.add(new KeyValue("4", "DR4"));
            datarates.add(new KeyValue("5", "DR5"));
            datarates.add(new KeyValue("6", "DR6"));
            datarates.add(new KeyValue("7", "DR7"));

        }
        return datarates;
    }

    public String getDatarate(final String key)
    {
        return getValue(getDataRates(), key);
    }

    public List<KeyValue> getFequencyPlans()
    {
        if (frequencyPlan == null)
        {
            frequencyPlan = new ArrayList<>();
            frequencyPlan.add(new KeyValue(null, ""));
            frequencyPlan.add(new KeyValue("0", "EU433"));
            frequencyPlan.add(new KeyValue("1", "CN433"));
            frequencyPlan.add(new KeyValue("2", "CN780"));
            frequencyPlan.add(new KeyValue("3", "EU868"));
            frequencyPlan.add(new KeyValue("4", "US 915"));
            frequencyPlan.add(new KeyValue("5", "US915 Hybrid"));
            frequencyPlan.add(new KeyValue("6", "AS923"));
            frequencyPlan.add(new KeyValue("7", "IN865"));
            frequencyPlan.add(new KeyValue("8", "AU915"));
            frequencyPlan.add(new KeyValue("9", "AU915 Hybrid"));

        }
        return frequencyPlan;
    }

    public String getFrequencyPlan(final String key)
    {
        return getValue(getFequencyPlans(), key);
    }

    /**
     * Returns null for any code other than "EU" or "US", and throws on a null code. For example,
     * "EU" gives frequency plan "3" (EU868), no band, and data rates 5 (default), 5 (max) and 3
     * (min).
     */
    public IoTConfigurationSet getPreset(final String configOption)
    {
        IoTConfigurationSet configSet = null;
        if (configOption.equals(CONFIG_EU))
        {
            configSet = new IoTConfigurationSet(EU_FREQUENCY, null, EU_DEFAULT_DATA_RATE, EU_MAX_DATA_RATE, EU_MIN_DATA_RATE);
        }
        else if (configOption.equals(CONFIG_US))
        {
            configSet = new IoTConfigurationSet(US_FREQUENCY, US_BAND, US_DEFAULT_DATA_RATE, US_MAX_DATA_RATE, US_MIN_DATA_RATE);
        }

        return configSet;
    }
}
