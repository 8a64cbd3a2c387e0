/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which this
 * build does not use. Written from the app's calls only: a plain Android service for the push
 * channel, with no Google Play services behind it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives push messages as intents with the action com.google.firebase.MESSAGING_EVENT (the
 * manifest's intent filter) and hands each, as a {@link RemoteMessage} made from the intent's
 * extras, to {@link #onMessageReceived} on a background thread, one at a time.
 */
public class FirebaseMessagingService extends Service {

    private static final String TAG = "FirebaseMessaging";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        final RemoteMessage message = new RemoteMessage(extras);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onMessageReceived(message);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Handling a push message failed.", e);
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Called on a background thread for each push message.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
