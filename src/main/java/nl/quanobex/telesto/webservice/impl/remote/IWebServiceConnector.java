/*
 * Abstracts the HTTP layer WebServiceCall relies on: posting a body to a URL given as text, URL or
 * HttpUrl for raw bytes, fetching a full Response, recognising a login page and exposing the
 * cookie jar.
 */
package nl.quanobex.telesto.webservice.impl.remote;

import java.io.IOException;
import java.net.URL;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Response;

public interface IWebServiceConnector {

    byte[] doCall(String url, String body) throws IOException, PnNetworkException;

    byte[] doCall(URL url, String body) throws IOException, PnNetworkException;

    byte[] doCall(HttpUrl url, String body) throws IOException, PnNetworkException;

    Response doCallForFullResponse(HttpUrl url) throws IOException, PnNetworkException;

    boolean isLoginPage(String javaScriptContents);

    CookieJar getCookieJar();
}
