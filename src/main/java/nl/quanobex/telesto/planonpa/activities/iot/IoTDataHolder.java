/*
 * Lazily created singleton that holds one sensor definition for sharing between screens.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import nl.quanobex.telesto.webservice.IoT.api.model.SensorDefinitionRenderModel;

public class IoTDataHolder {

    private static IoTDataHolder ioTDataHolder;
    /**
     * The model is stored in a static field, so every caller sees the same value no matter which
     * instance it reaches.
     */
    private static SensorDefinitionRenderModel sensorDefinitionRenderModel;

    private IoTDataHolder() {
    }

    public static IoTDataHolder getInstance() {
        // The instance is created on the first call and reused after that.
        if (ioTDataHolder == null) {
            ioTDataHolder = new IoTDataHolder();
        }
        return ioTDataHolder;
    }

    public SensorDefinitionRenderModel getSensorDefinitionRenderModel() {
        return sensorDefinitionRenderModel;
    }

    public void setSensorDefinitionRenderModel(SensorDefinitionRenderModel sensorDefinitionRenderModel) {
        IoTDataHolder.sensorDefinitionRenderModel = sensorDefinitionRenderModel;
    }
}
