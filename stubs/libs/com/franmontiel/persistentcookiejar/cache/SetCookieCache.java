/*
 * Stand-in for the PersistentCookieJar library (com.franmontiel.persistentcookiejar), which the
 * package registries used by this build do not serve. Written from the app's calls only.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * Holds each cookie once per identity (name, domain, path and host-only flag, as RFC 6265 keys
 * them); a newer cookie replaces the held one in place. Iterates in the order cookies were first
 * added.
 */
public class SetCookieCache implements CookieCache {

    private final Map<CookieKey, Cookie> cookies = new LinkedHashMap<CookieKey, Cookie>();

    public SetCookieCache() {
    }

    @Override
    public synchronized void addAll(Collection<Cookie> newCookies) {
        if (newCookies == null) {
            return;
        }
        for (Cookie cookie : newCookies) {
            if (cookie != null) {
                cookies.put(new CookieKey(cookie), cookie);
            }
        }
    }

    @Override
    public synchronized void clear() {
        cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }

    private static final class CookieKey {
        private final String name;
        private final String domain;
        private final String path;
        private final boolean hostOnly;

        CookieKey(Cookie cookie) {
            name = cookie.name();
            domain = cookie.domain();
            path = cookie.path();
            hostOnly = cookie.hostOnly();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CookieKey)) {
                return false;
            }
            CookieKey that = (CookieKey) other;
            return name.equals(that.name) && domain.equals(that.domain) && path.equals(that.path)
                    && hostOnly == that.hostOnly;
        }

        @Override
        public int hashCode() {
            int hash = 17;
            hash = 31 * hash + name.hashCode();
            hash = 31 * hash + domain.hashCode();
            hash = 31 * hash + path.hashCode();
            hash = 31 * hash + (hostOnly ? 0 : 1);
            return hash;
        }
    }
}
