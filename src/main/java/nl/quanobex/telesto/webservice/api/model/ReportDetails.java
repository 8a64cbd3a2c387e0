/*
 * Describes a report for JSON exchange through Gson, with a status code, a status name and a
 * report date, plus the two InformationValue sets served through IDisplayable. The private
 * constructor lets Gson build an instance before filling it, which leaves reportedOn null when the
 * JSON omits it.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

/**
 * The basic data required to describe a Report.
 */
public class ReportDetails extends BaseAndroidObject implements IDisplayable
{

	/**
	 * Both sets start empty, and the setters below refuse null, so nothing set through them is
	 * ever null.
	 */
	@Expose(serialize = true, deserialize = true)
    @SerializedName("ldpv")
    @Since(1.0)
    private InformationValue displayListValue = new InformationValue();
	
	@Expose(serialize = true, deserialize = true)
    @SerializedName("dpv")
    @Since(1.0)
    private InformationValue displayValue = new InformationValue();
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("state")
	@Since(1.0)
	public final String status;
	
	@Expose(serialize = true, deserialize = true)
	@SerializedName("st")
	@Since(1.0)
	public final String statusName;
	
	/**
	 * Unlike the status fields, reportedOn is not final and can be changed after construction.
	 */
	@Expose(serialize = true, deserialize = true)
    @SerializedName("date")
    @Since(1.0)
	public Date reportedOn;
	private ReportDetails()
	{
		super();
		this.status = null;
		this.statusName = null;
	}
	public ReportDetails(String code, String name, String aStatus, Date reportedOn, String statusName)
	{
		super(code, name);
		this.status = aStatus;
		this.reportedOn = reportedOn;
		this.statusName = statusName;
	}
	
	@Override
	public InformationValue getHeadDisplayValues() 
	{
		// Returns the held object itself, not a copy, so changes a caller makes are seen by this
		// report.
		return displayValue;
	}

	@Override
	public InformationValue getListDisplayValues() 
	{
		return displayListValue;
	}
	
	@Override
	public void setHeadDisplayValues(InformationValue aValue) 
	{
		if(aValue == null)
		{
			throw new NullPointerException("displayValue can not be null");
		}
		
		displayValue = aValue;
	}
	
	@Override
	public void setListDisplayValues(InformationValue aValue)
	{
		if(aValue == null)
		{
			throw new NullPointerException("displayValue can not be null");
		}
		
		displayListValue = aValue;
	}
}
