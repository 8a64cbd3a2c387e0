/*
 * Mutable data for one connector: a code, an application identifier, the measurement point
 * definitions it may be linked to, and the chosen one. Setting the candidates also makes the
 * choice when exactly one exists.
 */
package nl.quanobex.telesto.webservice.IoT.api.model;

import java.util.List;

public class ConnectorData {

    private MeasurementPointDefinition chosenMeasurementPointDefinition;

    private String code;

    private String loraAppUid;

    private List<MeasurementPointDefinition> toChooseFrom;

    public ConnectorData() {
	}

	public ConnectorData( final String aCode, final String aLoraAppUid ) {
		setCode( aCode );
		setLoraAppUid( aLoraAppUid );
	}

	public MeasurementPointDefinition getChosenMeasurementPointDefinition() {
		return chosenMeasurementPointDefinition;
	}

	public String getCode() {
		return code;
	}

	public String getLoraAppUid() {
		return loraAppUid;
	}

	public List<MeasurementPointDefinition> getToChooseFrom() {
		return toChooseFrom;
	}

	public void setChosenMeasurementPointDefinition( final MeasurementPointDefinition aChosenMeasurementPointDefinition ) {
		chosenMeasurementPointDefinition = aChosenMeasurementPointDefinition;
	}

	public void setCode( final String aCode ) {
		code = aCode;
	}

	public void setLoraAppUid( final String aLoraAppUid ) {
		loraAppUid = aLoraAppUid;
	}

	/**
	 * For a null, empty or multi-entry list the earlier choice is kept; e.g. two candidates leave
	 * chosenMeasurementPointDefinition as it was, one candidate overwrites it.
	 */
	public void setToChooseFrom( final List<MeasurementPointDefinition> aToChooseFrom ) {
		toChooseFrom = aToChooseFrom;
		// a single option is chosen automatically
		if ( toChooseFrom != null && aToChooseFrom.size() == 1 ) {
			setChosenMeasurementPointDefinition( aToChooseFrom.get( 0 ) );
		}
	}

    /**
     * Shows only code and application identifier; the candidates and the choice are left out.
     */
    @Override
    public String toString() {
        return "ConnectorData [code=" + code + ", loraAppUid=" + loraAppUid + "]";
    }

}
