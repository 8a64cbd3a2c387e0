/*
 * Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which the
 * package registries used by this build do not serve. Written from the app's calls only.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Keeps cookies in the shared preferences file "CookiePersistence", one entry per cookie identity
 * (scheme, domain, path and name), each cookie encoded as a hex string.
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {

    private static final String TAG = "CookiePersistor";
    private static final String PREFS_NAME = "CookiePersistence";
    private static final int FORMAT_VERSION = 1;

    private final SharedPreferences sharedPreferences;

    public SharedPrefsCookiePersistor(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        List<String> unreadable = new ArrayList<String>();

        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            Cookie cookie = entry.getValue() instanceof String ? decode((String) entry.getValue()) : null;
            if (cookie != null) {
                cookies.add(cookie);
            } else {
                unreadable.add(entry.getKey());
            }
        }

        // Unlike the library, whose loadAll only skips entries it cannot decode and leaves them
        // stored, this stub deletes those entries from the preferences file.
        if (!unreadable.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (String key : unreadable) {
                editor.remove(key);
            }
            editor.apply();
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(createKey(cookie), encode(cookie));
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(createKey(cookie));
        }
        editor.apply();
    }

    @Override
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }

    private static String createKey(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    /**
     * This stub writes its own versioned byte format rather than the library's Java-serialized
     * cookie. Values stored by the real library therefore fail to decode here and are removed by
     * loadAll.
     */
    private static String encode(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(FORMAT_VERSION);
            out.writeUTF(cookie.name());
            out.writeUTF(cookie.value());
            out.writeLong(cookie.expiresAt());
            out.writeUTF(cookie.domain());
            out.writeUTF(cookie.path());
            out.writeBoolean(cookie.secure());
            out.writeBoolean(cookie.httpOnly());
            out.writeBoolean(cookie.hostOnly());
            out.flush();
        } catch (IOException e) {
            // Cannot happen on a byte array stream.
            throw new IllegalStateException(e);
        }
        return toHex(bytes.toByteArray());
    }

    private static Cookie decode(String encoded) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(fromHex(encoded)));
            if (in.readByte() != FORMAT_VERSION) {
                return null;
            }
            String name = in.readUTF();
            String value = in.readUTF();
            long expiresAt = in.readLong();
            String domain = in.readUTF();
            String path = in.readUTF();
            boolean secure = in.readBoolean();
            boolean httpOnly = in.readBoolean();
            boolean hostOnly = in.readBoolean();

            Cookie.Builder builder = new Cookie.Builder().name(name).value(value).expiresAt(expiresAt).path(path);
            if (hostOnly) {
                builder.hostOnlyDomain(domain);
            } else {
                builder.domain(domain);
            }
            if (secure) {
                builder.secure();
            }
            if (httpOnly) {
                builder.httpOnly();
            }
            return builder.build();
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "Dropping an unreadable stored cookie.", e);
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
