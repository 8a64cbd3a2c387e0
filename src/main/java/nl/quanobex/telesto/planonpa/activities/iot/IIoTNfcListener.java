/*
 * Callback for receiving an NFC result string together with the Intent it came from.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.content.Intent;

public interface IIoTNfcListener {
    void onSensorNfcResult(String nfcResult, Intent intent);
}
