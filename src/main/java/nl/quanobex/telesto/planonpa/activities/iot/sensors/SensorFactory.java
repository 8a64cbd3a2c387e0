package nl.quanobex.telesto.planonpa.activities.iot.sensors;

import android.content.SharedPreferences;
import android.util.Log;

import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;

/**
 * Entry point that turns scanned tag content into an ElsysSensor tied to a location.
 */
public class SensorFactory
{
    /**
     * Looks into the content of data obtained from the sensor and determines what type of sensor the user scanned.
     *
     * @param content The raw content obtained from the sensor that represents an Elsys sensor.
     * @return An {@link ElsysSensor} object on success, null otherwise.
     */
    private static ElsysSensor getSensorFromData(final String content, final SharedPreferences sharedPreferences)
    {
        // The content is logged before the null check; null content is logged as text.
        Log.i("SensorFactory", String.valueOf(content));

        // Null or empty content gives null without any parsing.
        if (content == null || content.length() == 0)
        {
            return null;
        }
        else
        {
            ElsysSensor device = ElsysSensor.tryCreateFromData(content, sharedPreferences);

            return device;
        }
    }

    /**
     * Tries to decode the content of the data obtained from the sensor and tries to create the appropriate sensor
     * type.
     *
     * @param content     The Elsys sensor data obtained by the scanner or mobile device.
     * @param location    The location model for the sensor.
     * @param preferences The {@link SharedPreferences} object used to store user specific data.
     * @return A sensor object on success, otherwise null.
     */
    public static ElsysSensor tryDecodeByData(final String content,
                                              final LocationModel location,
                                              final SharedPreferences preferences)
    {
        // A location is attached only to a decoded sensor; null is passed on unchanged for content
        // that was not recognized.
        ElsysSensor sensor = getSensorFromData(content, preferences);

        if (sensor != null)
        {
            sensor.setLocationModel(location);
        }

        return sensor;
    }
}
