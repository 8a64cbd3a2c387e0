package nl.quanobex.telesto.webservice.impl.remote;

import android.util.Log;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.interfaces.IPnRequest;
import nl.quanobex.telesto.webservice.api.interfaces.PnRequestOld;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.model.StringVersion;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * The responsibility of this class is to build a Webservice call, do that call, and return the result
 * <p>
 * The use of this class should be like this:
 * <p>
 * 1. create a new instance of WebServiceCall per call
 * 2. call the constructor with the name of the service, the method to call inside the WebService,
 * the names of the arguments and their values
 * 3. call the run() method to do the actual call
 * The result returned is either the String or the array of bytes (depending on which run-method you call)
 * If the call fails with an I/O error, a PnNetworkException is thrown.
 */
public class WebServiceCall {
    private static final String SLASHURL = "JSONrpc/";
    private Object[] args;
    private String methodName;
    private String[] paramNames;
    private String webServiceName;
    private IWebServiceConnector client;

    public WebServiceCall(IWebServiceConnector client, String webserviceName, String methodName, String[] paramNames, Object[] args) {
        this.client = client;
        this.webServiceName = webserviceName;
        this.methodName = methodName;
        this.paramNames = paramNames;
        this.args = args;
    }

    /**
     * Call to the specific WebService
     *
     * @return the result back from the service as pure String
     */
    public String run() throws PnNetworkException {
        try {
            WebServiceData webServiceData = WebServiceData.getInstance();

            String url = buildUrlString(webServiceData.getUrl(), webServiceName);
            // The SDK url applies to this call only; the flag is reset below, before the body is
            // built? No, after, so buildCallBody still sees it as true.
            if (webServiceData.getUseSdkUrl()) {
                url = buildUrlString(webServiceData.getSdkUrl(), webServiceName);
            }
            // Built before the flag reset because buildCallBody checks getUseSdkUrl to choose the
            // request format.
            String body = buildCallBody(methodName, paramNames, args);

            // One time use 'true'. Next time will use non-SDK url again
            webServiceData.setUseSdkUrl(false);

            // Cookies are merged into the connector before the call so stored login or cloud
            // sessions are sent, and merged back after it so any cookies the server set are kept
            // in those jars. The base url, not the SDK url, is the cookie scope both times.
            syncSession(HttpUrl.parse(webServiceData.getUrl()), client.getCookieJar(),
                    webServiceData.getLoginDetails(), webServiceData.getCloudSession());
            String res = new String(client.doCall(url, body), Util.UTF_8);
            storeSession(HttpUrl.parse(webServiceData.getUrl()), client.getCookieJar(),
                    webServiceData.getLoginDetails(), webServiceData.getCloudSession());

            return res;
        } catch (IOException e) {
            // Every I/O failure is reported as the same code 1, with no cause attached.
            throw new PnNetworkException("No connection available", 1);
        }
    }

    /**
     * Call to the specific WebService
     *
     * @return the result back from the service as byte array
     */
    public byte[] runForBytes() throws PnNetworkException {
        try {
            WebServiceData webServiceData = WebServiceData.getInstance();

            String url = buildUrlString(webServiceData.getUrl(), webServiceName);
            if (webServiceData.getUseSdkUrl()) {
                url = buildUrlString(webServiceData.getSdkUrl(), webServiceName);
            }
            String body = buildCallBody(methodName, paramNames, args);

            // One time use 'true'. Next time will use non-SDK url again
            webServiceData.setUseSdkUrl(false);

            syncSession(HttpUrl.parse(webServiceData.getUrl()), client.getCookieJar(),
                    webServiceData.getLoginDetails(), webServiceData.getCloudSession());
            byte[] res = client.doCall(url, body);
            storeSession(HttpUrl.parse(webServiceData.getUrl()), client.getCookieJar(),
                    webServiceData.getLoginDetails(), webServiceData.getCloudSession());

            return res;
        } catch (IOException e) {
            throw new PnNetworkException("No connection available", 1);
        }
    }

    public boolean validateUrl(String url) throws PnNetworkException {
        try {
            // first backup the current 'session' cookies
            PersistentCookieJar cookieJar = (PersistentCookieJar) client.getCookieJar();
            List<Cookie> currentCookies = cookieJar.loadForRequest(HttpUrl.parse(url));
            List<Cookie> backupCookies = new ArrayList<>(currentCookies);

            // Session cookies and stored credentials are wiped so the probe is unauthenticated and
            // a login page or 401 can appear.
            currentCookies.clear();
            cookieJar.clear();
            WebServiceData.getInstance().resetUserData();

            Response response;
            int code;
            String responseString;
            try {
                // attempt to load the url
                response = client.doCallForFullResponse(HttpUrl.parse(url));
                code = response.code();
                // Read before restoring cookies; a response without a body throws NullPointerException
                // here.
                responseString = new String(response.body().bytes(), Util.UTF_8);
            } finally {
                // find back the backed up cookies and store them again
                cookieJar.saveFromResponse(HttpUrl.parse(url), backupCookies);
            }

            // A reachable login page or a 401 both count as a valid server url.
            if (client.isLoginPage(responseString) || code == 401)   // found the login page!
                return true;
            else
                return false;
        } catch (IOException e) {
            throw new PnNetworkException("No connection available", 1);
        }
    }

    /**
     * Synchronizes the connector cookies with the login and cloud session cookies, in both directions.
     */
    private void syncSession(HttpUrl httpUrl, CookieJar connectorCookieJar, CookieJar loginDetails, CookieJar cloudSession) {
        // Each direction copies only cookies that apply to httpUrl; the connector jar receives the
        // stored jar's cookies first, then the stored jar takes the merged set.
        if (loginDetails != null) {
            connectorCookieJar.saveFromResponse(httpUrl, loginDetails.loadForRequest(httpUrl));
            loginDetails.saveFromResponse(httpUrl, connectorCookieJar.loadForRequest(httpUrl));
        }

        if (cloudSession != null) {
            connectorCookieJar.saveFromResponse(httpUrl, cloudSession.loadForRequest(httpUrl));
            cloudSession.saveFromResponse(httpUrl, connectorCookieJar.loadForRequest(httpUrl));
        }
    }

    /**
     * Stores the connector cookies into the login and cloud session cookies.
     */
    private void storeSession(HttpUrl httpUrl, CookieJar connectorCookieJar, CookieJar loginDetails, CookieJar cloudSession) {
        if (loginDetails != null) {
            loginDetails.saveFromResponse(httpUrl, connectorCookieJar.loadForRequest(httpUrl));
        }

        if (cloudSession != null) {
            cloudSession.saveFromResponse(httpUrl, connectorCookieJar.loadForRequest(httpUrl));
        }
    }

    /**
     * Building the url which the call will go to.
     */
    private String buildUrlString(String baseUrl, String webServiceName) throws PnNetworkException {
        // Checks the main url even when baseUrl is the SDK url, so an SDK call with no main url
        // set fails with code 8, and a null sdkUrl would fail with NullPointerException below.
        if (WebServiceData.getInstance().getUrl() == null) {
            throw new PnNetworkException("No URL is set", 8);
        }
        String resultURL = baseUrl;
        StringBuilder urlResult = new StringBuilder(resultURL);
        if (!resultURL.endsWith("/")) {
            urlResult.append('/');
        }

        urlResult.append(SLASHURL);
        urlResult.append(webServiceName);

        Log.d("Full url: ", urlResult.toString() + " [" + methodName + "]");

        return urlResult.toString();
    }

    private String buildCallBody(String methodName, String[] paramNames, Object[] args) {
        IPnRequest sendRequest;
        StringVersion serverInterfaceVersion = WebServiceData.getInstance().getServerInterfaceVersion();
        if (paramNames == null) {
            sendRequest = new PnRequestOld(methodName, args);
        } else {
            if (serverInterfaceVersion != null &&
                    serverInterfaceVersion.isOlderThan("2.0.0.0") &&
                    !WebServiceData.getInstance().getUseSdkUrl())
                sendRequest = new PnRequestOld(methodName, paramNames, args);
            else
                sendRequest = new PnRequestOld(methodName, args);
        }

        // Convert the PnRequest to JSON
        return JsonObjectSerializer.toJson(sendRequest);
    }
}
