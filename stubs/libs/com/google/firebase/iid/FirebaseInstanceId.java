/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which this build does not
 * use. Written from the app's calls only: the push registration token is a random token made once
 * per install and kept in the app's shared preferences.
 */
package com.google.firebase.iid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Gives the token under which the backend addresses push messages to this install.
 */
public class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS_NAME = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * @return the instance for the running application.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null || instance.context == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /**
     * @return this install's token, made on the first call; null when no application is running
     * yet.
     */
    public String getToken() {
        if (context == null) {
            return null;
        }
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = newToken();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }

    /**
     * An instance id, a colon and a random registration part, in web-safe Base64.
     */
    private static String newToken() {
        SecureRandom random = new SecureRandom();
        byte[] id = new byte[8];
        byte[] registration = new byte[105];
        random.nextBytes(id);
        random.nextBytes(registration);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(registration, flags);
    }

    /**
     * The running application, as the platform's activity thread knows it (the real library is
     * started by a content provider instead; the manifest has none for this stand-in).
     */
    @SuppressLint("PrivateApi")
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application instanceof Context ? ((Context) application).getApplicationContext() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w(TAG, "No running application found.", e);
            return null;
        }
    }
}
