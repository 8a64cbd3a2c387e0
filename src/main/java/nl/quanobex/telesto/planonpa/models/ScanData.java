/*
 * Serializable record of a piece of scanned or searched data, the ScanDataContext it came from,
 * and a PnType that defaults to PnType.None.
 */
package nl.quanobex.telesto.planonpa.models;

import java.io.Serializable;

import nl.quanobex.telesto.webservice.api.model.PnType;

public class ScanData implements Serializable {
	private static final long serialVersionUID = 1L;
	public final Object data;
	public final ScanDataContext context;
	public final PnType aType;
	
	public ScanData (Object data, ScanDataContext context) {
		this (data, PnType.None, context);
	}
	
	public ScanData (Object data, PnType aType, ScanDataContext context) {
		this.data = data;
		this.aType = aType;
		this.context = context;
	}
	
	@Override
	public String toString() {
		// Calls methods on context, data and aType, so a null in any of them throws
		// NullPointerException.
		return String.format("[%s] [%s] [%s]", context.name(), data.toString(), aType.name());
	}
}
