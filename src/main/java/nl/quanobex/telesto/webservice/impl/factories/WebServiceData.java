/*
 * Holds one process-wide set of connection settings and session state for web service calls: the
 * base URL with the login and SDK URLs derived from it, credentials, two cookie jars, a login flag
 * and an SSL flag. setUrl derives loginUrl and sdkUrl from the same value. WebServiceCall reads
 * url, sdkUrl, the cookie jars and the server interface version on each call, and resets useSdkUrl
 * afterwards.
 */
package nl.quanobex.telesto.webservice.impl.factories;

import android.content.Context;

import nl.quanobex.telesto.webservice.model.StringVersion;

import okhttp3.CookieJar;

public class WebServiceData {
    private static WebServiceData webServiceData = null;
    /**
     * Static, unlike the other fields, yet clearValues still resets it; buildCallBody reads it to
     * pick the request form for servers older than 2.0.0.0.
     */
    private static StringVersion serverInterfaceVersion = null;
    private String url;
    private String sdkUrl;
    private String loginUrl;
    /**
     * Start empty; the setters ignore null, so a null argument keeps the current value.
     */
    private String username = "";
    private String password = "";
    /**
     * WebServiceCall copies cookies between these jars and the connector's jar around each call,
     * skipping either jar while it is null.
     */
    private CookieJar cloudSession;
    private CookieJar loginDetails;
    private boolean successfulLogin = false;
    private String webViewURL = null;
    private boolean ignoreSSL = false;
    private Context context;
    /**
     * Selects sdkUrl over url for one call only, since run and runForBytes set it back to false.
     */
    private boolean useSdkUrl = false;
    private WebServiceData() {
    }

    private static WebServiceData createInstance() {
        webServiceData = new WebServiceData();
        return webServiceData;
    }

    /**
     * Created lazily on first use; later calls return the same object.
     */
    public static WebServiceData getInstance() {
        if (webServiceData == null) {
            return createInstance();
        }
        return webServiceData;
    }

    public void invalidateLogin() {
        successfulLogin = false;
        loginDetails = null;
    }

    /**
     * Same as invalidateLogin but also drops the cloud session jar.
     */
    public void invalidateLoginSSO() {
        successfulLogin = false;
        loginDetails = null;
        cloudSession = null;
    }

    public void resetUserData(){
        username = "";
        password = "";
    }

    /**
     * Sets username and password to null, not empty as resetUserData does; sdkUrl and useSdkUrl
     * are left unchanged.
     */
    public void clearValues() {
        url = null;
        password = null;
        loginUrl = null;
        username = null;
        successfulLogin = false;
        loginDetails = null;
        cloudSession = null;
        serverInterfaceVersion = null;
        context = null;
        webViewURL = null;
        ignoreSSL = false;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (password != null) {
            this.password = password;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Writes the slashed value back into url, so "base" returns and stores "base/".
     */
    public String getUrlWithEndingSlash() {
        if (url.lastIndexOf("/") == (url.length() - 1)) {
            return url;
        } else {
            return url = url + "/";
        }
    }

    public void setUrl(String url) {
        this.url = url;
        setLoginUrl(url);
        setSDKUrl(url);
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    /**
     * Adds exactly one slash before j_security_check: "base" and "base/" both give
     * "base/j_security_check". A null url keeps the old loginUrl.
     */
    public void setLoginUrl(String url) {
        if (url != null) {

            StringBuilder urlResult = new StringBuilder(url);
            if (!url.endsWith("/")) {
                urlResult.append('/');
            }

            urlResult.append("j_security_check");

            this.loginUrl = urlResult.toString();
        }
    }
    /**
     * Adds a trailing slash, then swaps a final "/mobile/" (8 chars) or "/twowayauth/" (12 chars)
     * for "/sdk": "base/mobile" becomes "base/mobile/", then "base/sdk".
     */
    private void setSDKUrl(String url) {
        if (url != null) {

            StringBuilder urlResult = new StringBuilder(url);
            if (!url.endsWith("/")) {
                urlResult.append('/');
            }

            if(urlResult.toString().endsWith("/mobile/")){
                urlResult.replace(urlResult.length()-8,urlResult.length(),"/sdk");
            }else if(urlResult.toString().endsWith("/twowayauth/")){
                urlResult.replace(urlResult.length()-12,urlResult.length(),"/sdk");

            }


            this.sdkUrl = urlResult.toString();
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        if (username != null) {
            this.username = username;
        }
    }

    public CookieJar getCloudSession() {
        return cloudSession;
    }

    public void setCloudSession(CookieJar cloudSession) {
        this.cloudSession = cloudSession;
    }

    public CookieJar getLoginDetails() {
        return loginDetails;
    }

    public void setLoginDetails(CookieJar loginDetails) {
        this.loginDetails = loginDetails;
    }

    public void setServerInterfaceVersion(StringVersion aServerInterfaceVersion) {
        serverInterfaceVersion = aServerInterfaceVersion;
    }

    public StringVersion getServerInterfaceVersion() {
        return serverInterfaceVersion;
    }

    public boolean isSuccessfulLogin() {
        return successfulLogin;
    }

    public void setSuccessfulLogin(boolean successfulLogin) {
        this.successfulLogin = successfulLogin;
    }

    /**
     * url takes precedence; webViewURL is returned only while url is null.
     */
    public String getWebViewURL() {
        if (url == null) {
            return this.webViewURL;
        } else {
            return url;
        }
    }

    public void setWebViewURL(String webViewURL) {
        this.webViewURL = webViewURL;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isIgnoreSSL() {
        return ignoreSSL;
    }

    public void setIgnoreSSL(boolean ignoreSSL) {
        this.ignoreSSL = ignoreSSL;
    }

    public boolean getUseSdkUrl(){
        return this.useSdkUrl;
    }
    public void setUseSdkUrl(boolean useSdkUrl){
        this.useSdkUrl = useSdkUrl;
    }

    public String getSdkUrl() {
        return sdkUrl;
    }
}
