package nl.quanobex.telesto.planonpa.activities.iot.sensors;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import nl.quanobex.telesto.planonpa.activities.iot.IoTConfigurationOptions;
import nl.quanobex.telesto.planonpa.activities.iot.IoTConfigurationSet;
import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;

/**
 * Represents an Elsys sensor object
 */
public class ElsysSensor implements Serializable
{
    /** Elsys ERSgrid */
    public static final String ERS15EYE = "ers15eye";

    /** Period base for sampling */
    public static final String SPL_PER = "splper";

    /** Temperature (Celcius) */
    public static final String TEMP_PER = "tempper";

    /** Relative humidity (%) */
    public static final String RH_PER = "rhper";

    /** Light (Lux) */
    public static final String LIGHT_PER = "lightper";

    /** Carbon-dioxide (PPM) */
    public static final String CO_2_PER = "co2per";

    /** Interval for sending data */
    public static final String SEND_PER = "sendper";

    /** Vdd (Volts) */
    public static final String VDD_PER = "vddper";

    /** Movement counter */
    public static final String PIR_CFG = "pircfg";

    /** Movement configuration */
    public static final String PIR_PER = "pirper";

    /** Elsys ERS */
    public static final String ERS = "ers";

    /** Elsys ERS desk */
    public static final String ERSDESK = "ersdesk";

    /** Elsys ERSgrid */
    public static final String ERSGRID = "ersgrid";

    /** Elsys ERSgrid (eye) */
    public static final String ERSGRIDEYE = "erseye";

    /** Device EUI */
    public static final String DEV_EUI = "deveui";

    /** Application EUI */
    public static final String APP_EUI = "appeui";

    /** Firmware */
    public static final String FW = "fw";

    /**
     * SensorType:
     * - ers
     * - erseye
     * - ersdesk
     * - ersgrid
     * - ers15eye
     */
    public static final String SENSOR = "sensor";

    /** Application key */
    public static final String APP_KEY = "appkey";

    /** The current frequency plan. */
    public static final String PLAN = "plan";

    /** The frequency sub-band. */
    public static final String SUBBAND = "subband";

    /** Default spread factor. */
    public static final String DR_DEF = "drdef";

    /** Maximum spread factor. */
    public static final String DR_MAX = "drmax";

    /** Minimal spread factor. */
    public static final String DR_MIN = "drmin";

    /** Over the air activation. */
    public static final String OTA = "ota";

    /** Operating mode. */
    public static final String MODE = "mode";

    /** Grideye data sampling period */
    public static final String EYE_PER = "eyeper";

    private static final String SENSORSYSTEMTYPE_LORA = "lora";

    private static final String IOT_PLATFORM_TYPE_ELSYS_ERS_GRID = "elsys_ERSgrid";
    private static final String IOT_PLATFORM_TYPE_ELSYS_ERS_DESK = "elsys_ERSdesk";
    private static final String IOT_PLATFORM_TYPE_ELSYS_ERS = "elsys_ERS";

    private static final String OTA_CONFIG = "true";
    private static final String GRIDEYE_CONFIG = "600000";
    private static final String PIR_COUNT_CONFIG = "2";

    /**
     * Sampling period base; the per-measurement settings below are counts of this base, so "1"
     * means one base period.
     */
    private static final String PERIODBASE = "600";
    private static final String NR_OF_PERIODBASES = "1";

    private static final byte NFC_TEXT_MESSAGE = 2;
    private static final byte NFC_TEXT_HEADER_LENGTH = 3;
    private static final int DEVEUI_LENGTH = 16;

    private Map<String, String> elsysData = new HashMap<>();
    private LocationModel locationModel;
    private ElsysType elsysType;
    private boolean isInitializedCorrectly = false;
    private String devEUI;

    /**
     * Defaults and preference options are applied only when parsing succeeded, so they never
     * overwrite or fill a rejected sensor.
     */
    public ElsysSensor(final String content, final SharedPreferences sharedPreferences)
    {
        this.isInitializedCorrectly = initialize(content);

        if (isInitializedCorrectly())
        {
            setDefaultConfiguration();
            setConfigOptions(sharedPreferences);
        }
    }

    /**
     * Try create a new {@link ElsysSensor} object from the provided <code>content</code>.
     *
     * @param content         The content to use to create a new {@link ElsysSensor} object.
     * @param preferences     A {@link SharedPreferences} object where user preferences are stored about what the user wants
     *                        to configure.
     * @return Null if unsuccessful or if the content couldn't be read, otherwise: a new initialized ElsysSensor object.
     */
    public static ElsysSensor tryCreateFromData(final String content,
                                                final SharedPreferences preferences)
    {
        // The cheap tag check runs first; a full parse happens only for content that looks like an
        // Elsys text record.
        if (!isElsysSensor(content))
        {
            return null;
        }

        ElsysSensor sensor = new ElsysSensor(content, preferences);

        if (!sensor.isInitializedCorrectly())
        {
            return null;
        }

        return sensor;
    }

    /**
     * Gets the sensor application EUI.
     *
     * @return The sensor application EUI.
     */
    public String getAppEUI()
    {
        return elsysData.get(APP_EUI);
    }

    /**
     * The type of this sensor
     *
     * @return The sensor type.
     */
    private String getType()
    {
        return SENSORSYSTEMTYPE_LORA;
    }

    /**
     * The name of this sensor.
     * @return The sensor name. Null if unknown sensor type.
     */
    private String getName()
    {
        // ERSGRID also covers the eye variants, so all of them report the grid platform name.
        switch (elsysType)
        {
            case ERS:
                return IOT_PLATFORM_TYPE_ELSYS_ERS;
            case ERSDESK:
                return IOT_PLATFORM_TYPE_ELSYS_ERS_DESK;
            case ERSGRID:
                return IOT_PLATFORM_TYPE_ELSYS_ERS_GRID;
            default:
                return null;
        }
    }

    /**
     * The content of this sensor.
     *
     * @return The content of the sensor.
     */
    public String getContent()
    {

        // Entries come out in HashMap order, not in the order they were read or set; every line
        // ends with a newline.
        StringBuilder bldStr = new StringBuilder();
        for (Map.Entry<String, String> entry : elsysData.entrySet())
        {
            bldStr.append(entry.getKey());
            bldStr.append(":");
            bldStr.append(entry.getValue());
            bldStr.append("\n");
        }

        return bldStr.toString();
    }

    /**
     * The device identifier for this sensor
     *
     * @return The device EUI.
     */
    public String getDevEUI()
    {
        return devEUI;
    }

    /**
     * Retrieves data from the sensor in the expected order for Planon Platform.
     *
     * @return An array of data from the sensor that is expected for use by Planon Platform.
     */
    public String[] getSensorDataForPlanon()
    {
        // The position of each entry matters to the consumer; the slot after the app key is always
        // null. Throws if no location model was set.
        return new String[]
        {
            getType(),
            getDevEUI(),
            locationModel.getAppKey(),
            null,
            getName()
        };
    }

    /**
     * Initializes the ElsysSensor instance.
     *
     * @param content The content to use to initialize values from.
     * @return True if successful, false otherwise.
     */
    private boolean initialize(final String content)
    {
        // Skips the three-character text record header; the caller must pass content at least that
        // long.
        String trimmed = content.substring(NFC_TEXT_HEADER_LENGTH);
        String[] splitContent = trimmed.split("\n");

        for (String s : splitContent)
        {
            // The limit of 2 keeps any further colons inside the value, so the
            // length-greater-than-two branch cannot occur.
            String[] tempContent = s.split(":", 2);
            String key = "";
            String value = "";

            // A line without a colon is stored as a key with an empty value; a blank line gives an
            // empty key.
            if (tempContent.length == 1)
            {
                key = tempContent[0].toLowerCase().trim();
            }
            else if (tempContent.length == 2)
            {
                key = tempContent[0].toLowerCase().trim();
                value = tempContent[1].trim();
            }
            else
            {
                // more than two elements when splitting on ':'.
                return false;
            }

            // A repeated key keeps the value of its last line.
            elsysData.put(key, value);
        }

        String elsysSensorType = elsysData.get(SENSOR);

        if (ERS.equals(elsysSensorType))
        {
            elsysType = ElsysType.ERS;
        }
        else if (ERSDESK.equals(elsysSensorType))
        {
            elsysType = ElsysType.ERSDESK;
        }
        else if (ERSGRID.equals(elsysSensorType) || ERSGRIDEYE.equals(elsysSensorType) || ERS15EYE.equals(elsysSensorType))
        {
            elsysType = ElsysType.ERSGRID;
        }
        else
        {
            return false;
        }

        devEUI = elsysData.get(DEV_EUI);

        // The device EUI must be exactly 16 characters, for example 16 hex digits; otherwise the
        // whole sensor is rejected.
        if (devEUI == null || devEUI.length() != DEVEUI_LENGTH)
        {
            return false;
        }

        return true;
    }

    /**
     * Inserts data given to a storage object.
     *
     * @param setting The setting to use for insertion.
     * @param data    The data to use for insertion.
     */
    private void insertStringRelatedToSetting(String setting, String data)
    {
        elsysData.put(setting, data);
    }

    /**
     * Checks if the firmware is at least at a certain version.
     *
     * @param fwVersion The firmware version to check.
     * @return True if the firmware version on this sensor is at least the given version, false otherwise.
     */
    private boolean isAtLeastFirmWare(final int fwVersion)
    {
        String firmware = elsysData.get(FW);

        if (firmware != null)
        {
            // Only the major number counts: "2.1.3" gives 2. An empty or non-numeric major part
            // counts as below the given version.
            String[] firmwareSplit = firmware.split("\\.");

            if (firmwareSplit.length > 0)
            {
                try
                {
                    int firstNumber = Integer.valueOf(firmwareSplit[0]);

                    return firstNumber >= fwVersion;
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Checks if the content given is meant for Elsys.
     *
     * @param content The content given.
     * @return True if the content is meant for Elsys sensors, false otherwise.
     */
    private static boolean isElsysSensor(final String content)
    {
        /*
         * Check what type of NFC tag this is
         * (first byte is the type (Text = 2) and then the header length
         */
        if (content.length() < NFC_TEXT_HEADER_LENGTH)
        {
            return false;
        }

        // The first character must be the text record type, value 2.
        if ((byte) content.charAt(0) != NFC_TEXT_MESSAGE)
        {
            return false;
        }

        String textContent = content.substring(NFC_TEXT_HEADER_LENGTH);

        textContent = textContent.toLowerCase();

        // The key is matched in lower case; "sensor:ers" also matches ersdesk, ersgrid, erseye and
        // ers15eye, and the exact type is checked later in initialize.
        return textContent.contains(SENSOR + ":" + ERS);
    }

    /**
     * States if this object was initialized correctly.
     * @return True if a call to initialize() was successful, false otherwise.
     */
    private boolean isInitializedCorrectly()
    {
        return isInitializedCorrectly;
    }

    /**
     * Inserts the configuration options into the sensor object.
     *
     * @param sharedPreferences The user preferences to determine what the user wants to configure.
     */
    private void setConfigOptions(final SharedPreferences sharedPreferences)
    {
        final String keyOptionPlanManual = "MANUAL";
        // Only the exact value "MANUAL" selects manual settings; anything else, including no
        // value, uses a preset.
        String configuration = sharedPreferences.getString("key_iot_sensor_configuration_state", null);

        if (keyOptionPlanManual.equals(configuration))
        {
            /*
             * Manually configure Frequency plan, band, dr default, drmin and drmax
             */
            String frequencyPlan = sharedPreferences.getString("key_iot_sensor_frequencyplan", null);
            String band = sharedPreferences.getString("key_iot_sensor_band", null);
            String drDefault = sharedPreferences.getString("key_iot_sensor_drdefault", null);
            String drMax = sharedPreferences.getString("key_iot_sensor_drmax", null);
            String drMin = sharedPreferences.getString("key_iot_sensor_drmin", null);

            // Manual values may be null; null or empty ones are skipped later, so the defaults or
            // tag values stay.
            IoTConfigurationSet iotConfigurationSet = new IoTConfigurationSet(frequencyPlan, band, drDefault, drMax, drMin);
            setConfigOptions(iotConfigurationSet);
        }
        else
        {
            /*
             * Select preset configuration
             */
            IoTConfigurationOptions setOptions = new IoTConfigurationOptions();

            String preset = sharedPreferences.getString("key_iot_sensor_configuration", null);

            // Default configuration is EU
            if (preset == null)
            {
                // With no preset stored, the EU preset is used.
                preset = "EU";
            }

            IoTConfigurationSet config = setOptions.getPreset(preset);
            setConfigOptions(config);
        }

        // The write time is stored under "WTime" using the device's local time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        insertStringRelatedToSetting("WTime", format.format(now));
    }

    /**
     * Inserts configuration options into the sensor object.
     *
     * @param configuration The configuration set to apply to this sensor.
     */
    private void setConfigOptions(final IoTConfigurationSet configuration)
    {
        // The frequency plan and sub-band are written only when the firmware major version is 2 or
        // higher; a missing fw entry skips them.
        if(isAtLeastFirmWare(2))
        {
            setNonEmptyStringRelatedToSetting(PLAN, configuration.getFrequencyPlan());
            setNonEmptyStringRelatedToSetting(SUBBAND, configuration.getBand());
        }
        
        // Null or empty data rate values leave any value read from the tag in place.
        setNonEmptyStringRelatedToSetting(DR_DEF, configuration.getDrDefault());
        setNonEmptyStringRelatedToSetting(DR_MAX, configuration.getDrMax());
        setNonEmptyStringRelatedToSetting(DR_MIN, configuration.getDrMin());
    }

    /**
     * Inserts DR settings into the sensor object.
     *
     * @param drDefault The default DR setting.
     * @param drMax     The maximum DR setting.
     * @param drMin     The minimum DR setting.
     */
    private void setDRSettings(final String drDefault, final String drMax, final String drMin)
    {
        setStringRelatedToSetting(DR_DEF, drDefault);
        setStringRelatedToSetting(DR_MAX, drMax);
        setStringRelatedToSetting(DR_MIN, drMin);
    }

    /**
     * Inserts default configuration settings into the sensor object.
     */
    private void setDefaultConfiguration()
    {
        // These defaults overwrite values read from the tag and run before the preference options,
        // which can override only the data rate, plan and sub-band.
        setStringRelatedToSetting(PIR_CFG, PIR_COUNT_CONFIG);
        setStringRelatedToSetting(PIR_PER, "1");
        setStringRelatedToSetting(OTA, OTA_CONFIG);
        setStringRelatedToSetting(SPL_PER, PERIODBASE);
        setStringRelatedToSetting(TEMP_PER, NR_OF_PERIODBASES);
        setStringRelatedToSetting(RH_PER, NR_OF_PERIODBASES);
        setStringRelatedToSetting(LIGHT_PER, NR_OF_PERIODBASES);
        setStringRelatedToSetting(CO_2_PER, NR_OF_PERIODBASES);
        setStringRelatedToSetting(SEND_PER, NR_OF_PERIODBASES);
        setStringRelatedToSetting(VDD_PER, NR_OF_PERIODBASES);

        // The grid eye period is set only for the grid family, eye variants included.
        if (ElsysType.ERSGRID.equals(elsysType))
        {
            setStringRelatedToSetting(EYE_PER, GRIDEYE_CONFIG);
        }
    }

    /**
     * Inserts new data into the sensor if the value is not empty.
     *
     * @param key   The key determining where the data will be inserted to.
     * @param value The data itself.
     * @return True if the key already existed and was updated, false if it was newly added or the value was empty.
     */
    private boolean setNonEmptyStringRelatedToSetting(final String key, final String value)
    {
        if (value == null || value.isEmpty())
        {
            return false;
        }
        else
        {
            return setStringRelatedToSetting(key, value);
        }
    }

    /**
     * Inserts new data into the sensor.
     *
     * @param key   The key determining where the data will be inserted to.
     * @param value The data itself.
     * @return True if the key already existed and was updated, false if it was newly added.
     */
    private boolean setStringRelatedToSetting(final String key, final String value)
    {
        boolean updated;

        // The put is the same in both branches; only the returned flag differs, showing whether
        // the key was already present.
        if (elsysData.containsKey(key))
        {
            insertStringRelatedToSetting(key, value);
            updated = true;
        }
        else
        {
            insertStringRelatedToSetting(key, value);
            updated = false;
        }

        return updated;
    }

    /**
     * Sets the appeui and appkey in the sensor configuration.
     *
     * @param appeui The application EUI obtained from applicationserver.
     * @param appkey The application key obtained from applicationserver.
     * @return Always true.
     */
    public boolean setAppEUIandAppKey(final String appeui, final String appkey)
    {
        // The log fires when the tag had no appeui entry; the value is stored either way.
        if (!setStringRelatedToSetting(APP_EUI, appeui))
        {
            Log.e("Elsys", "Could not find setting related to AppEui");
        }

        if (!setStringRelatedToSetting(APP_KEY, appkey))
        {
            Log.i("Elsys", "Could not find setting related to AppKey");
        }

        return true;
    }

    /**
     * Sets the location model for this sensor.
     *
     * @param locationModel The model to that stores information of the sensor in the IoT platform.
     */
    public void setLocationModel(LocationModel locationModel)
    {
        this.locationModel = locationModel;
    }

    private enum ElsysType
    {
        ERS,
        ERSDESK,
        ERSGRID
    }
}
