/*
 * Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which the
 * package registries used by this build do not serve. Written from the app's calls only.
 */
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * The lasting cookie store of a PersistentCookieJar; it holds persistent cookies only.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    /**
     * Stores the cookies, each replacing a stored one with the same identity.
     */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
