package nl.quanobex.telesto.planonpa.utilities;

import java.net.URI;

/**
 * Provide base url context to relative URL. Useful if you want to open links within HTML strings.
 */
public class RelativePathUtil {


    /**
     * Turns a relative URL into an absolute one using the scheme, host and port of baseUrl. Any
     * URL containing "http" or "ftp" anywhere is returned unchanged, and null is returned when
     * baseUrl cannot be parsed.
     */
    public static String getAbsoluteUrl(String baseUrl, String url) {
        if (url != null && !url.contains("http") && !url.contains("https") && !url.contains("ftp")) {
            String domain = getDomain(baseUrl);
            String path = getPath(url);

            if (domain != null) {
                url = domain + path;
            } else {
                url = null;
            }
        }
        return url;
    }

    private static String getDomain(String baseUrl) {
        URI uri;
        try {
            uri = new URI(baseUrl);
        } catch (Exception e) {
            return null;
        }
        if (uri.getPort() != -1) {
            return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
        } else {
            return uri.getScheme() + "://" + uri.getHost();
        }
    }

    /**
     * Adds a leading slash unless the path starts with one.
     */
    private static String getPath(String url) {
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        return url;
    }
}
