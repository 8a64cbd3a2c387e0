/*
 * Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which the
 * package registries used by this build do not serve. Written from the app's calls only.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * An okhttp CookieJar that holds cookies in memory (the cache) and keeps the persistent ones (those
 * with an expiry date) in a persistor, from which a new jar starts. Expired cookies are dropped
 * from both when a request looks for cookies.
 */
public class PersistentCookieJar implements CookieJar {

    private final CookieCache cache;
    private final CookiePersistor persistor;

    public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;

        this.cache.addAll(persistor.loadAll());
    }

    /**
     * Stores the cookies whatever the url; session cookies are kept in memory only.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return;
        }
        cache.addAll(cookies);
        persistor.saveAll(persistentOnly(cookies));
    }

    /**
     * @return a new, modifiable list of the unexpired cookies that match the url (none for a null
     * url).
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<Cookie>();
        List<Cookie> valid = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();

        for (Iterator<Cookie> it = cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
                it.remove();
            } else if (url != null && cookie.matches(url)) {
                valid.add(cookie);
            }
        }

        if (!expired.isEmpty()) {
            persistor.removeAll(expired);
        }
        return valid;
    }

    /**
     * Removes every cookie, in memory and stored.
     */
    public synchronized void clear() {
        cache.clear();
        persistor.clear();
    }

    private static List<Cookie> persistentOnly(List<Cookie> cookies) {
        List<Cookie> persistent = new ArrayList<Cookie>();
        for (Cookie cookie : cookies) {
            if (cookie != null && cookie.persistent()) {
                persistent.add(cookie);
            }
        }
        return persistent;
    }
}
