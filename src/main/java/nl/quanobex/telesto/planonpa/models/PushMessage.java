/*
 * Plain data holder for a push message's title, description, type and unique id. The no-argument
 * constructor leaves every string null and sets type to 0.
 */
package nl.quanobex.telesto.planonpa.models;

public class PushMessage {

	public String title;
	public String description;
	public String uniqueID;
	public short type;
	
	public PushMessage() {
		this(null, null, (short)0, null);
	}
	
	public PushMessage(String title, String description, short type, String uniqueID) {
		this.title = title;
		this.description = description;
		this.uniqueID = uniqueID;
		this.type = type;
	}
}
