/*
 * Immutable pairing of an icon description and a colour string for a home button, exchanged as
 * JSON under "icon" and "color".
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

/**
 * The theme for a button
 */
public class HomeButtonTheme extends BaseAndroidObject {
	@Expose 
	@SerializedName("icon")
	@Since(1.0d)
	public final IconInformation icon;
	
	@Expose 
	@SerializedName("color")
	@Since(1.0d)
	public final String color;
	
	/**
	 * Delegates with two nulls, so both fields stay null unless Gson overwrites them.
	 */
	public HomeButtonTheme() {
		this(null, null);
	}
	
	public HomeButtonTheme(IconInformation aIcon, String aColor) {
		icon=  aIcon;
		color = aColor;
	}
}
