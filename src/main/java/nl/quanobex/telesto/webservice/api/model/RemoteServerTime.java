package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.Date;

/**
 * This POJO should not be used for instantly sending the serverTime from the server to the client.
 * It is used internally to measure the offset between the local mobile device and the serverTime.
 * 
 *
 */

public class RemoteServerTime
{
	@Expose(serialize = true, deserialize = true)
	@SerializedName("sTime")
	@Since(1.0)
	public final Date serverTime;
	
	public RemoteServerTime(Date serverTime)
	{
		// The Date is stored without copying, so later changes by the caller show here.
		this.serverTime = serverTime;
	}

	/**
	 * Access Level: PRIVATE
	 */
	private RemoteServerTime()
	{
		// Gson's no-argument path; serverTime stays null without "sTime".
		this.serverTime = null;
	}
}
