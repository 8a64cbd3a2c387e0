/*
 * Lists the sources a ScanData can come from, each with a fixed integer dataType from 0 to 5 in
 * declaration order.
 */
package nl.quanobex.telesto.planonpa.models;

public enum ScanDataContext {
	ScanInput (0),
	AssetObject (1),
	GenericTypeObject (2),
	PersonObject (3),
	MyMeetings (4),
	SearchQuery (5);
	
	public final int dataType;
	private ScanDataContext (int dataType) {
		this.dataType = dataType;
	}
}
