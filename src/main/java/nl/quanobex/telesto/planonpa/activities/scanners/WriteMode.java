package nl.quanobex.telesto.planonpa.activities.scanners;

/**
 * Different write modes for the burner.
 */
public enum WriteMode {
	/**
	 * The default; the scanned text is written to the tag as it is.
	 */
	NORMAL_WRITE_MODE, // Write to NFC as a tag
	SENSOR_WRITE_MODE // Write sensor data to NFC
}
