package nl.quanobex.telesto.webservice.impl.webservices;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import nl.quanobex.telesto.webservice.IoT.api.location.LocationModel;
import nl.quanobex.telesto.webservice.IoT.api.location.MeasurementPoint;
import nl.quanobex.telesto.webservice.IoT.api.location.SensorModel;
import nl.quanobex.telesto.webservice.IoT.api.location.SensorPlaceResultModel;
import nl.quanobex.telesto.webservice.IoT.api.model.ConnectorData;
import nl.quanobex.telesto.webservice.IoT.api.model.ConnectorSelectorResult;
import nl.quanobex.telesto.webservice.async.Task;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

/**
 * Burn Sensors Webservice that is needed for the NB-IoT
 *
 */
public class BurnSensorsWebservice {

    /**
     * Each call below is built from this context and the service name set in the constructor.
     */
    private final Context context;
    private final String  webserviceName;
    /**
     * Stays null until setVersion is called; while null, every call except getVersion switches
     * WebServiceData to the SDK url first.
     */
    private String version;

    /**
     * Constructor
     * @param con Context where the NB-IoT will be started on
     */
    public BurnSensorsWebservice(Context con) {
        context = con;
        webserviceName = "IoTOnboardService";
    }

    /**
     * Add the sensor to the database and attach it to the measuring point
     * @param aPoint Measuring Point
     * @param aSensor Sensor to be connected to the MP
     * @return the measuring point this sensor is attached to
     */
    public Task<SensorPlaceResultModel> addSensorToMeasurementPoint(MeasurementPoint aPoint, SensorModel aSensor){
        // Switches the shared WebServiceData singleton to the SDK url, so the setting also applies
        // to other services that use that instance.
        if(version == null){
            WebServiceData wsr = WebServiceData.getInstance();
            wsr.setUseSdkUrl(true);
        }
        return Task.getTask(context, webserviceName, "addSensorToMeasurementPoint", new String[]{"aPoint", "aToAdd"}, new Object[]{aPoint, aSensor},
                SensorPlaceResultModel.class);
    }

    /**
     * Get the connectors for the instance
     *
     * @return The connectors in a ConnectorSelectorResult object
     */
    public Task<ConnectorSelectorResult> getConnectorsForInstance() {
        // Same SDK url switch as in addSensorToMeasurementPoint, applied before the request is
        // built.
        if(version == null){
            WebServiceData wsr = WebServiceData.getInstance();
            wsr.setUseSdkUrl(true);
        }
        return Task.getTask(context, webserviceName, "getConnectorsForInstance", null, null,
                ConnectorSelectorResult.class);
    }


    /**
     * Get the connected sensors
     * @param aPoint Measuring Point to get the sensors from
     * @return List of connected sensors
     */
    public Task<List<SensorModel>> getSensorsByMp(MeasurementPoint aPoint){
        // Same SDK url switch as in addSensorToMeasurementPoint.
        if(version == null){
            WebServiceData wsr = WebServiceData.getInstance();
            wsr.setUseSdkUrl(true);
        }
        // A TypeToken is used instead of a class literal so the generic List element type survives
        // erasure for deserialization.
        return Task.getTask(context, webserviceName, "getSensorsByMp", new String[]{"aPoint"}, new Object[]{aPoint},
                new TypeToken<List<SensorModel>>(){}.getType());
    }


    /**
     * Check if the scanned code has a connected measuring point
     * This can be either an existing  point or a newly added code
     * @param aConnectorToLinkAgainst connector data
     * @param code the QR code to get the measuring point from
     * @return Measuring Point this code is connected to
     */
    public Task<LocationModel> getLocationMeasurementPointsByQRCode(ConnectorData aConnectorToLinkAgainst, String code) {
        // Same SDK url switch as the other IoT calls.
        if(version == null){
            WebServiceData wsr = WebServiceData.getInstance();
            wsr.setUseSdkUrl(true);
        }
        try {
            // The code is re-encoded through the platform default charset and decoded as UTF-8
            // before sending.
            return Task.getTask(context, webserviceName, "getLocationMeasurementPointsByQRCode", new String[]{"aConnectorToUse", "aCode"},
                    new Object[]{aConnectorToLinkAgainst, new String(code.getBytes(), "UTF-8")}, LocationModel.class);
        }catch (Exception e){
            // If re-encoding throws, the call is retried with the code exactly as given.
            return Task.getTask(context, webserviceName, "getLocationMeasurementPointsByQRCode", new String[]{"aConnectorToUse", "aCode"},
                    new Object[]{aConnectorToLinkAgainst, code}, LocationModel.class);
        }
    }

    /**
     * Get the version of the service
     * @return Version number
     */
    public Task<String> getVersion(){
        // Unlike the other calls here, this one does not switch to the SDK url when no version is
        // set.
        return Task.getTask(context, webserviceName, "getVersion", null, null, String.class);
    }

    /**
     * Set the version; while no version is set, the SDK url is used for the calls
     * @param aVersion new Version
     */
    public void setVersion(String aVersion){
        // Setting a non-null version stops the calls above from switching to the SDK url; passing
        // null turns the switch back on.
        this.version = aVersion;
    }

}
