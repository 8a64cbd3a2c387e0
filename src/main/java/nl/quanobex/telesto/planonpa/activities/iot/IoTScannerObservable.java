/*
 * Holds the most recent NFC result and its Intent, and passes them to every subscribed listener
 * each time a result is set.
 */
package nl.quanobex.telesto.planonpa.activities.iot;

import android.content.Intent;

import java.util.ArrayList;

public class IoTScannerObservable {

    private final ArrayList<IIoTNfcListener> observers = new ArrayList<IIoTNfcListener>();
    private String nfcResult;
    private Intent intent;

    private void notifyObserver(final IIoTNfcListener observer) {
        // Listeners are not called while the stored result is null, including when setNfcResult is
        // given null.
        if (nfcResult != null) {
            observer.onSensorNfcResult(nfcResult, intent);
        }
    }

    private void notifyObservers() {
        for (final IIoTNfcListener observer : observers) {
            notifyObserver(observer);
        }
    }

    public String getLastNfcResult() {
        return nfcResult;
    }

    /**
     * Replaces the stored result and Intent first, then notifies every subscriber in subscription
     * order.
     */
    public void setNfcResult(final String nfcResult, final Intent intent) {
        this.nfcResult = nfcResult;
        this.intent = intent;
        notifyObservers();
    }

    public void subscribe(final IIoTNfcListener observer) {
        // Subscribing the same listener twice has no effect, so each listener is notified once per
        // result.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unsubscribe(final IIoTNfcListener observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }


}
