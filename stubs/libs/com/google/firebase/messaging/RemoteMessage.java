/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which this
 * build does not use. Written from the app's calls only; see FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message, read from the extras of the delivering intent: "from" is the sender, keys
 * starting "gcm.notification." (or "gcm.n.") make up the notification part, and the other plain
 * string extras are the data payload.
 */
public final class RemoteMessage {

    private static final String[] NOTIFICATION_PREFIXES = {"gcm.notification.", "gcm.n."};

    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? new Bundle(extras) : new Bundle();
    }

    /**
     * @return the sender, or null when the message names none.
     */
    public String getFrom() {
        return extras.getString("from");
    }

    /**
     * @return the data payload; empty when there is none.
     */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> payload = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !isReserved(key)) {
                    payload.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(payload);
        }
        return data;
    }

    /**
     * @return the notification part, or null when the message has none.
     */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            for (String prefix : NOTIFICATION_PREFIXES) {
                if (key.startsWith(prefix)) {
                    return new Notification(extras);
                }
            }
        }
        return null;
    }

    private static boolean isReserved(String key) {
        return key.equals("from") || key.equals("collapse_key") || key.equals("message_type")
                || key.startsWith("google.") || key.startsWith("gcm.");
    }

    /**
     * The notification part of a push message.
     */
    public static class Notification {

        private final String body;

        Notification(Bundle extras) {
            String text = null;
            for (String prefix : NOTIFICATION_PREFIXES) {
                if (text == null) {
                    text = extras.getString(prefix + "body");
                }
            }
            body = text;
        }

        public String getBody() {
            return body;
        }
    }
}
