/*
 * Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which the
 * package registries used by this build do not serve. Written from the app's calls only.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * The in-memory cookie store of a PersistentCookieJar. Its iterator supports remove().
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * Adds the cookies; a cookie replaces a held one with the same name, domain and path.
     */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
