/*
 * Builds a request that names a method and carries its arguments, each one turned into a JSON
 * string by JsonObjectSerializer. Positional arguments go into the args array and named ones into
 * the params map. A request fills only one of the two and leaves the other null. Each constructor
 * that takes a method name draws a fresh id from one counter shared by all PnRequest instances.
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

public class PnRequest implements Serializable, IPnRequest
{
	/**
	 * getAndIncrement hands out 0, 1, 2 and so on across threads, wrapping to negative after
	 * Integer.MAX_VALUE.
	 */
	private static final AtomicInteger ID = new AtomicInteger();
	
    @Expose
    @SerializedName("method")
	public String methodName;
    @Expose
    @SerializedName("args")
	public String[] arguments;
    @Expose
    @SerializedName("id")
    protected int requestID;
    @Expose
    @SerializedName("params")
    public Map<String, String> params;
    
	
	/**
	 * Uses the name of the given method as the method name of the request.
	 *
	 * @param aMethod
	 * @param aArguments
	 */
	public PnRequest(Method aMethod, Object[] aArguments)
	{
		this(aMethod.getName(), aArguments);
	}
	
	 // Use this constructor for unnamed params
    public PnRequest(String aMethodName, Object[] aToSend)
    {
    	methodName = aMethodName;
        // Null when aToSend is null or empty, so a call without arguments sends no args array.
        arguments = getParamObject(aToSend);
    	requestID = ID.getAndIncrement();
    }
    
    // Use this constructor for named params
    public PnRequest(String aMethodName, String[] aParamNames, Object[] aToSend)
    {
    	methodName = aMethodName;
    	// aParamNames must have at least as many entries as aToSend, and a repeated name keeps
    	// only its last value.
    	params = getParamObject(aToSend, aParamNames);
    	requestID = ID.getAndIncrement();
    }
    
	protected PnRequest()
	{
		
	}
	
	private String[] getParamObject(Object[] aArgs)
	{
		String[] argArray = null;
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
	
	private Map<String, String> getParamObject(Object[] aArgs, String[] theArgNames)
    {
		Map<String, String> namedArguments = new HashMap<String, String>();
        if(aArgs != null && aArgs.length != 0)
        {
            for(int i = 0; i<aArgs.length; i++)
            {
                namedArguments.put(theArgNames[i], JsonObjectSerializer.toJson(aArgs[i]));
            }
        }
		return namedArguments;
    }
	
}
