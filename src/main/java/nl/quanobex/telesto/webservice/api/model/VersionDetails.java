/*
 * Pairs this client's fixed interface version with a server version supplied by the caller, both
 * serialized by Gson.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public class VersionDetails {

	/**
	 * CONSTANTS
	 */
	public static final String INTERFACE_VERSION = "2.0.0.0";

	/**
	 * VARIABLES
	 */

	@Expose
	@SerializedName("version")
	@Since(1.0)
	public final String clientVersion;

	@Expose
	@SerializedName("serverversion")
	@Since(1.0)
	public final String appserverVersion;

	/**
	 * The argument fills only the server version, and the client version is always the constant.
	 */
	public VersionDetails(String aVersion) {
		super();
		this.clientVersion = INTERFACE_VERSION;
		this.appserverVersion = aVersion;
	}

}
