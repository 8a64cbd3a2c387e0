/*
 * Enumerates the kinds of facility a workspace can offer, each tied to a numeric string id;
 * getFacilityType maps an id string back to its constant.
 */
package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

public enum FacilityDetails {
	Television("1"),
	NetworkConnection("2"),
	ProjectionScreen("3"),
	RecordingAndPlaybackEquipment("4"),
	VideoCamera("5"),
	ConferencePhone("6"),
	DataProjector("7"),
	PC("8"),
	FlatscreenTV("9"),
	Lectern("10"),
	Locks("11"),
	OverheadProjector("12"),
	DarkeningFacilities("13");

	@Expose
	@SerializedName("type")
	@Since(1.0d)
	public final String typeId;

	private FacilityDetails() {
		typeId = "0";
	}

	private FacilityDetails(String aTypeId) {
		typeId = aTypeId;
	}

	/**
	 * Scans values() in order comparing ids with equals, so "7" gives DataProjector; returns null
	 * when nothing matches, including for a null id.
	 */
	public static FacilityDetails getFacilityType(String aTypeID) {
		for (FacilityDetails typeToDetermine: values()) {
			if (typeToDetermine.typeId.equals(aTypeID)) {
				return typeToDetermine;
			}
		}
		return null;
	}
}
