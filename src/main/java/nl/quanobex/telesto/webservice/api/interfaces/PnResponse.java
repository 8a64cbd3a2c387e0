/*
 * Reply to a request that carries the request id back together with an error, a result serialized
 * to a JSON string, or both as given.
 */
package nl.quanobex.telesto.webservice.api.interfaces;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnResponseException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;

public class PnResponse implements Serializable
{
    @Expose
    @SerializedName("id")
    private final int requestID;
    @Expose
    @SerializedName("error")
    public final PnResponseException errorResult;
    @Expose
    @SerializedName("result")
    public final String itemResult;
    
    
    /**
     * Use when an error occurred
     * 
     * @param aCallId
     * @param aCause
     */
    public PnResponse(int aCallId,
                      PnResponseException aCause)
    {
        requestID = aCallId;
        errorResult = aCause;
        // Only the error travels in this form, and the result stays null.
        itemResult = null;
    }
    
    /**
     * Use when the result is allright
     * 
     * @param aRequest
     * @param aException
     * @param aResultItem
     */
    public PnResponse(PnRequest aRequest,
                      PnResponseException aException,
                      Object aResultItem)
    {
        // Copying the id from the request lets the reply be matched to the call that produced it.
        requestID = aRequest.requestID;
        errorResult = aException;
        // Any exception passed in is kept alongside the result rather than replacing it.
        itemResult = JsonObjectSerializer.toJson(aResultItem);
    }
    
    protected PnResponse()
    {
        // Id 0 with both payloads null.
        requestID = 0;
        errorResult = null;
        itemResult = null;
    }
    
    public int getRequestID()
    {
        return requestID;
    }
}
