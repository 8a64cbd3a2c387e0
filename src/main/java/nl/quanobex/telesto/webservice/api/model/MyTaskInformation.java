package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

/**
 * 
 * This class is an extended class of {@link TaskInformation} with extra details.
 * It extends the TaskInformtion with the Location and group where this task is from and the 
 * requestor (who issued this task).
 */
public class MyTaskInformation extends TaskInformation {
	/**
	 * The Smallproperty of where this needs to be executed
	 */
	@Expose 
	@SerializedName("loc")
	@Since(1.0d)
	public final SmallProperty location;
	
	/**
	 * The OrderGroup that this task belongs to.
	 */
	@Expose 
	@SerializedName("group")
	@Since(1.0d)
	public final OrderGroup group;
	
	/**
	 * The Person who issued the task.
	 */
	@Expose 
	@SerializedName("request")
	@Since(1.0d)
	public final Person requestor;
	
	
	/**
	 * Creates the MyTaskInformation.
	 * @param aCode
	 * @param aName
	 * @param aSupervisor
	 * @param aGroup
	 * @param aLocation
	 * @param aInformation
	 * @param statusName
	 * @param aStartDate
	 * @param aEndDate
	 * @param aStatus
	 * @param aIcn
	 * @param aRequestor
	 * @param aType
	 */
	public MyTaskInformation(String aCode, String aName, Person aSupervisor, OrderGroup aGroup, SmallProperty aLocation,
			String aInformation, String statusName, Date aStartDate, Date aEndDate, IconInformation aStatus,
			IconInformation aIcn, Person aRequestor, GenericTypeObject aType) {
		// aGroup, aLocation and aRequestor go to this subclass; all the other arguments go to
		// TaskInformation.
		super(aCode, aName, aSupervisor, aInformation, statusName, aStartDate, aEndDate, aStatus, aIcn, aType);
		group = aGroup;
		location = aLocation;
		requestor = aRequestor;
	}
	@SuppressWarnings("unused")
	private MyTaskInformation() {
		// Used by deserialisation.
		super();
		location = null;
		group = null;
		requestor = null;
	}
}
