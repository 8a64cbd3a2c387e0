/*
 * Serializable result of placing a sensor, with an overall success flag, a move flag and a list of
 * option strings.
 */
package nl.quanobex.telesto.webservice.IoT.api.location;

import java.io.Serializable;
import java.util.List;

public class SensorPlaceResultModel implements Serializable {

    private boolean movedSuccessful;

    private List<String> optionList;

    private boolean wasSuccessful;

    public List<String> getOptionList() {
        return optionList;
    }

    public boolean isMovedSuccessful() {
        return movedSuccessful;
    }

    public boolean isWasSuccessful() {
        return wasSuccessful;
    }

    /**
     * The argument becomes the moved flag only; wasSuccessful is set separately and never derived
     * from it.
     */
    public void setMovedSuccessful( final boolean linkSensorToMeasurementPoint ) {
        movedSuccessful = linkSensorToMeasurementPoint;
    }

    public void setOptionList( final List<String> aOptionList ) {
        optionList = aOptionList;
    }

    public void setWasSuccessful( final boolean aWasSuccessful ) {
        wasSuccessful = aWasSuccessful;
    }

}
