/*
 * Lists the entity kinds the webservice knows, each with a short code, and getCodeFromShort turns
 * a received code back into its constant.
 */
package nl.quanobex.telesto.webservice.api.model;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnTypeNotDefinedException;

/**
 * This represents the possible types of the entities used in the webservice.
 */
public enum PnType
{
	None((short)0),
	Asset((short)1),
	Person((short)2),
	Task((short)3),
	Room((short)4),
	FlexibleWorkspace((short)5),
	Property((short)6),
	Account((short)7),
        CleanUp((short)8),
        Report((short)9),
    	Button((short)10),
    	Theming((short)11),
    	AppIcon((short)12);
	
	public final short typeID;
	
    private PnType(short type)
    {
        this.typeID = type;
    }
    
    /**
     * Matches on typeID rather than ordinal, by a linear scan. A code such as 13 or -1 throws
     * PnTypeNotDefinedException instead of returning null.
     */
    public static PnType getCodeFromShort(short code) throws PnTypeNotDefinedException
    {
    	for(PnType toCheck : PnType.values())
    	{
    		if(toCheck.typeID == code)
    		{
    			return toCheck;
    		}
    	}
    	
    	throw new PnTypeNotDefinedException("Code number [" + code + "] has no Type defenition"); 
    }
}
