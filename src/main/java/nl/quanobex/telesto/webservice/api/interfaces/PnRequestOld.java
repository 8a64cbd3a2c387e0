/*
 * Builds the same method-plus-arguments request as PnRequest, with each argument serialized to a
 * JSON string. It keeps its own id counter, so ids from the two classes can overlap. Here params
 * starts as an empty HashMap on every construction path, so an unnamed request sends an empty map
 * instead of none. The named constructor fills that map in place through setParamObject.
 */
package nl.quanobex.telesto.webservice.api.interfaces;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;

public class PnRequestOld implements Serializable, IPnRequest
{
	private static final AtomicInteger ID = new AtomicInteger();
	
    @Expose
    @SerializedName("params")
    public Map<String, String> params = new HashMap<String, String>();
    @Expose
    @SerializedName("method")
	public String methodName;
    @Expose
    @SerializedName("args")
	public String[] arguments;
    @Expose
    @SerializedName("id")
    protected int requestID;
	
	/**
	 * Uses the name of the given method as the method name of the request.
	 *
	 * @param aMethod
	 * @param aArguments
	 */
	public PnRequestOld(Method aMethod, Object[] aArguments)
	{
		this(aMethod.getName(), aArguments);
	}
	
	 // Use this constructor for unnamed params
    public PnRequestOld(String aMethodName, Object[] aToSend)
    {
    	methodName = aMethodName;
        arguments = getParamObject(aToSend);
    	requestID = ID.getAndIncrement();
    }
    
    // Use this constructor for named params
    public PnRequestOld(String aMethodName, String[] aParamNames, Object[] aToSend)
    {
    	methodName = aMethodName;
    	setParamObject(aToSend, aParamNames);
    	requestID = ID.getAndIncrement();
    }
    
	protected PnRequestOld()
	{
		
	}
	
	private String[] getParamObject(Object[] aArgs)
	{
		String[] argArray = null;
		// A null or empty aArgs yields a null args array, not an empty one.
		if(aArgs != null && aArgs.length != 0)
		{
			argArray = new String[aArgs.length];
			for(int i = 0; i<aArgs.length; i++)
			{
				argArray[i] = JsonObjectSerializer.toJson(aArgs[i]);
			}
		}
		return argArray;
	}
	
	/**
	 * Writes into params, pairing aArgs[i] with theArgNames[i]. The names array must be at least
	 * as long as aArgs, and a repeated name overwrites the earlier value.
	 */
	private void setParamObject(Object[] aArgs, String[] theArgNames)
    {
        if(aArgs != null && aArgs.length != 0)
        {
            for(int i = 0; i<aArgs.length; i++)
            {
                params.put(theArgNames[i], JsonObjectSerializer.toJson(aArgs[i]));
            }
        }
    }
	
}
