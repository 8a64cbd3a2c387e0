/*
 * Sends HTTP calls through one shared OkHttp client and turns the server's replies into bytes or
 * PnNetworkException errors, logging in again when a JSON POST is answered with the login page. A
 * lazily created single instance owns the client, whose cookie jar (stored in SharedPreferences)
 * keeps the session between calls and whose authenticator answers 401 challenges with Basic
 * credentials from WebServiceData. doCall reads the whole body, spots a login page, posts the form
 * login through doALoginCall and retries the call once, guarded by the shared initialLogin flag.
 * handleStatusCode then maps the URL, the request JSON, the status code and text markers in the
 * body to numbered exceptions. WebServiceData must hold a context, username, password and login
 * URL before the first use.
 */
package nl.quanobex.telesto.webservice.impl.remote;

import android.util.Log;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import nl.quanobex.telesto.webservice.api.impl.exceptions.PnNetworkException;
import nl.quanobex.telesto.webservice.api.impl.remote.JsonObjectSerializer;
import nl.quanobex.telesto.webservice.api.interfaces.PnRequest;
import nl.quanobex.telesto.webservice.exceptions.NoContextDefinedException;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.model.ErrorResponse;

import okhttp3.Authenticator;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;

/**
 * Helper class for request and serialization.
 */
public class WebServiceClient implements IWebServiceConnector {
    /**
     * Media type of the JSON request body in the POST branch of doCall.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType X_WWW_FORM_URLENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Both timeouts are in seconds; createOkHttpClient passes TimeUnit.SECONDS with them.
     */
    private static final int CONNECTION_TIMEOUT = 60;
    private static final int READ_TIMEOUT = 60;

    /**
     * Markers searched for as plain substrings in response bodies by handleStatusCode; a match
     * decides which PnNetworkException code is thrown.
     */
    private static final String ERROR_CODE_INVALID_CREDENTIALS = "wb.message.invalidCredentials";
    private static final String ERROR_CODE_ACCOUNT_LOCKED = "rLogin.AccountLocked";
    private static final String ERROR_CODE_APPS_NOT_ALLOWED = "PN_H00890";

    /**
     * Markers used by isLoginPage; the last one is a regular expression matched with find, so it
     * may sit anywhere in the page, and its captured group is never read.
     */
    private static final String DIV_LOGIN_CONTAINER = "<div id=\"login_container\">";
    private static final String CREDENTIALS_TEXT = "Enter your credentials to log on";
    private static final String META_NAME_APPLICATION_NAME = "<meta name=\"application-name\" content=\"([^\"]*)\" ";

    private static final String CAPTIVE_PORTAL = "http://clients3.google.com/generate_204";

    /**
     * Single shared instance, built on the first getInstance call; resetLogoutState also reaches
     * the cookie jar through this field.
     */
    private static WebServiceClient webServiceClient;
    private OkHttpClient okHttpClient;
    /**
     * Allows exactly one login-and-retry inside doCall: set to false before the retry and back to
     * true when a call finishes, so a second login page in a row fails instead of looping.
     */
    private boolean initialLogin = true;

    /**
     * Private so instances only come from getInstance; the client and its cookie jar are built
     * once here and reused by every call.
     */
    private WebServiceClient() {
        createOkHttpClient();
    }

    private static WebServiceClient createInstance() {
        webServiceClient = new WebServiceClient();
        return webServiceClient;
    }

    public static WebServiceClient getInstance() {
        if(webServiceClient == null) {
            return createInstance();
        } else {
            return webServiceClient;
        }
    }

    /**
     * If WebServiceData has no context yet, createCookieJar throws, the stack trace is only
     * printed, and the builder receives a null jar.
     */
    private void createOkHttpClient() {
        CookieJar cookieJar = null;
        try {
            cookieJar = createCookieJar();
        } catch (NoContextDefinedException e) {
            e.printStackTrace();
        }
        List<ConnectionSpec> connectionSpecList = getConnectionSpecs();

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .connectionSpecs(connectionSpecList)
                .cookieJar(cookieJar)
                .authenticator(new Authenticator() {
                    // OkHttp calls this after a 401; it returns either a retry request that
                    // carries Basic credentials or null to stop and hand back the 401 response.
                    @Override public Request authenticate(Route route, Response response) throws IOException {
                        WebServiceData webServiceData = WebServiceData.getInstance();
                        final String credential = Credentials.basic(webServiceData.getUsername(), webServiceData.getPassword());

                        //If called too many times, the URL is probably incorrect.
                        Log.d("Basic-Authentication", "Initiated");
                        // If the rejected request already carried these exact credentials, sending
                        // them again would be refused the same way, so only a log line is written
                        // and null ends the attempt; without this check a wrong URL or password
                        // would repeat endlessly.
                        if(credential.equals(response.request().header("Authorization"))) {
                            try {
                                throw new PnNetworkException("Url invalid", 6);
                            } catch (PnNetworkException e) {
                                Log.d("Basic-Auth Error", e.getLocalizedMessage());
                            }
                            return null; // Null indicates no attempt to authenticate.
                        }
                        // Repeats the same URL and request with the Authorization header set or
                        // replaced.
                        return response.request().newBuilder().header("Authorization", credential).url(response.request().url()).build();
                    }
                })
                .build();
    }

    /**
     * SetCookieCache keeps cookies in memory while SharedPrefsCookiePersistor writes them to the
     * context's preferences, so the login session outlives the process; that needs a context,
     * hence the check.
     */
    private CookieJar createCookieJar() throws NoContextDefinedException {
        if(WebServiceData.getInstance().getContext()==null) {
            throw new NoContextDefinedException();
        }
        return new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(WebServiceData.getInstance().getContext()));
    }

    //Adds the recommended connection- and support-specs.
    private List<ConnectionSpec> getConnectionSpecs() {
        // HTTPS recommended support:
        ConnectionSpec cs = new ConnectionSpec
                .Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256
                )
                .build();
        // Compatible:
        ConnectionSpec cs2 = new ConnectionSpec
                .Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256
                )
                .build();
        // HTTP support
        ConnectionSpec cs3 = new ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build();

        // OkHttp tries the specs in list order for HTTPS, falling back to the compatible set if
        // the modern handshake fails; the cleartext spec is what lets plain http URLs connect at
        // all.
        List<ConnectionSpec> connectionSpecs = new ArrayList<>();
        connectionSpecs.add(cs); connectionSpecs.add(cs2); connectionSpecs.add(cs3);
        return connectionSpecs;
    }

    @Override
    public Response doCallForFullResponse(HttpUrl url) throws IOException, PnNetworkException {
        Request.Builder builder = new Request.Builder().url(url);
        Request request;
        request = builder.build();

        return okHttpClient.newCall(request).execute();
    }

    @Override
    public byte[] doCall(HttpUrl url, String bodyString) throws IOException, PnNetworkException {
        Request request;
        if (bodyString == null) {
            request = new Request.Builder()
                    .url(url)
                    .build();
        } else {
            RequestBody requestBody = RequestBody.create(JSON, bodyString);
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Content-Type", "text/json; charset=UTF-8")
                    .post(requestBody)
                    .build();
        }

        Response response = okHttpClient.newCall(request).execute();
        byte[] byteArr = response.body().bytes();

        // Example: a POST answered by the login page makes loginCheck log in and return false;
        // initialLogin goes false and the call recurses. If the retry gets JSON it returns those
        // bytes and the finally restores the flag; if it gets the login page again, the flag is
        // already false and error 148 is thrown.
        if(bodyString !=null && !loginCheck(new String(byteArr, Util.UTF_8))) {
            if(initialLogin) {
                initialLogin = false;
            } else {
                response.close();
                throw new PnNetworkException("Can't login to the server", 148);
            }

            try {
                return doCall(url, bodyString);
            } finally {
                initialLogin = true;
            }
        }

        // Runs for GET and POST alike; only status 200, 203 or 401 can come back without an
        // exception, so even 201 or 204 are treated as critical errors.
        handleStatusCode(url, new ErrorResponse(response.code(), response.message()), bodyString, new String(byteArr, Util.UTF_8));
        initialLogin = true;

        return byteArr;
    }

    @Override
    public byte[] doCall(String urlString, String bodyString) throws IOException, PnNetworkException {
        // Text URLs are parsed with OkHttp's HttpUrl before going through the shared HttpUrl
        // overload.
        HttpUrl url = HttpUrl.parse(urlString);
        return doCall(url, bodyString);
    }

    @Override
    public byte[] doCall(URL url, String bodyString) throws IOException, PnNetworkException {
        // Converts java.net.URL to OkHttp's HttpUrl so all three overloads share one code path.
        HttpUrl httpUrl = HttpUrl.get(url);
        return doCall(httpUrl, bodyString);
    }

    //check if server has the login page. If it is, launch a login request, if not, return true.
    private boolean loginCheck(String res) throws PnNetworkException, IOException {
        // Only a login page triggers a login; the result is stored on WebServiceData, but false is
        // returned even when the login works, because the original request still needs to be sent
        // again.
        if(!isLoginPage(res)) return true;

        WebServiceData webServiceData = WebServiceData.getInstance();
        String username = webServiceData.getUsername();
        String password = webServiceData.getPassword();
        webServiceData.setSuccessfulLogin(doALoginCall(webServiceData.getLoginUrl(), username, password));
        return false;
    }

    /**
     * Two steps on the same URL: a GET that lets the server set its session cookie in the shared
     * jar, then the form POST of j_username and j_password that the jar sends with that cookie.
     */
    private boolean doALoginCall(String urlString, String username, String password) throws PnNetworkException, IOException {
            //Create Initial request to get cookie.
            Request initialRequest = new Request.Builder()
                    .url(urlString)
                    .get()
                    .build();
            // This first response is only needed for its cookies; the finally below closes it on
            // every path, including exceptions from the POST.
            Response initialResponse = okHttpClient.newCall(initialRequest).execute();
            try {

            //Create proper request for login post:
            RequestBody formBody = new FormBody.Builder()
                    .add("j_username", username)
                    .add("j_password", password)
                    .build();
            Request request = new Request.Builder()
                    .url(urlString)
                    .post(formBody)
                    .build();

            Response res = okHttpClient.newCall(request).execute();

            String resString = res.body().string();
            // No JSON body is passed, so the app-request check is skipped; lockout, expired
            // password and wrong credentials still surface here as exceptions before the success
            // test.
            handleStatusCode(HttpUrl.parse(urlString), new ErrorResponse(res.code(), res.message()), null, resString);

            //return is successful login?
            return !isLoginPage(resString);
            } finally {
                initialResponse.close();
            }
    }

    // What status codes does the webservice send to the app? Note that the client itself will test the content-type and response to see if there's login thingamajig.
    private void handleStatusCode(HttpUrl url, ErrorResponse errorResponse, String jsonBody, String resultBody) throws PnNetworkException {
        // Checks run in a fixed order: the "sdk" URL test, then the 404 check for app requests,
        // then the status code switch, so an earlier match wins with its own error code.
        int code = errorResponse.getCode();
        String message = errorResponse.getMessage();
        boolean appCall = false;

        if(url != null) {
            if (url.toString().contains("sdk")) {
                // For any URL containing "sdk", an empty body or "Access denied" throws 9993
                // whatever the status code.
                if(resultBody.equals("") || resultBody.contains("Access denied")) {
                    throw new PnNetworkException("This functionality is not deployed. Please contact your system administrator.", 9993);
                }
            }
        }

        if(jsonBody != null) {
            // The request JSON is read back as PnRequest; a non-null result marks an app call,
            // whose 404 gets code 4 with the method name instead of the generic 9994.
            PnRequest body = (PnRequest) JsonObjectSerializer.fromJson(jsonBody, PnRequest.class);
            appCall = (body != null);

            //This would be odd. The server returns a 404... but we coulda called an app? Pretty odd error.
            if(appCall && code == 404) {
                throw new PnNetworkException("Url is not a mobile url. (webservice: " + body.methodName + ")", 4);
            }
        }

        // Status 200 can still carry errors in its body; markers are tested in priority order:
        // locked 9996, expired password 9995, invalid credentials 9997, apps not allowed 9999.
        switch (code) {
            case 200:
                if (resultBody.contains("Error: Your account is temporarily locked!") || (resultBody.contains(ERROR_CODE_ACCOUNT_LOCKED))) {
                    throw new PnNetworkException("Your account is temporarily locked!", 9996);
                } else if (resultBody.contains("Your password has expired.")) {
                    throw new PnNetworkException("Your password has expired, please change your password in Example Office Portal", 9995);
                } else {
                    if (resultBody.contains(ERROR_CODE_INVALID_CREDENTIALS)) {
                        throw new PnNetworkException("Invalid user name or password", 9997);
                    } else if (resultBody.contains(ERROR_CODE_APPS_NOT_ALLOWED)) {
                        throw new PnNetworkException("Product Apps not allowed", 9999);
                    }
                }
                break;
            case 203:
                if (resultBody.contains("Your password has expired.")) {
                    throw new PnNetworkException("Your password has expired, please change your password in Example Office Portal", 9995);
                }
                break;
            // A 401 without the invalid-credentials marker breaks out without throwing, so doCall
            // returns its body.
            case 401:
                if (resultBody.contains(ERROR_CODE_INVALID_CREDENTIALS)) {
                    throw new PnNetworkException("Invalid user name or password", 9997);
                }
                break;
            // 403 always throws: 9999 when the apps-not-allowed marker is present, 9998 otherwise.
            case 403:
                if(!resultBody.contains(ERROR_CODE_APPS_NOT_ALLOWED)) {
                    throw new PnNetworkException("Too many people are currently logged in, please wait a few minutes", 9998);
                } else {
                    throw new PnNetworkException("Product Apps not allowed", 9999);
                }
            case 404:
                throw new PnNetworkException("Page not found, url doesn't lead to a valid page.", 9994);
            // Any other status, for example 500, logs the body and throws code 5 with the HTTP
            // reason phrase and code.
            default:
                Log.e("Critical error:", resultBody);
                throw new PnNetworkException("Critical error: " + message + "(" + code + ")", 5);
        }
    }

    @Override
    public CookieJar getCookieJar() {
        return okHttpClient.cookieJar();
    }

    //Is the queryString a webpage-response from the telesto server?
    @Override
    public boolean isLoginPage(String checkValue) {
        //Response consists of a lot of fluff, but these strings should definitely be in the middle.
        return (Pattern.compile(META_NAME_APPLICATION_NAME).matcher(checkValue).find() || checkValue.contains(DIV_LOGIN_CONTAINER) || checkValue.contains(CREDENTIALS_TEXT));
    }

    /**
     * Restores the retry flag and clears the stored cookies, so the next POST meets the login page
     * and logs in again.
     */
    public void resetLogoutState() {
        initialLogin = true;
        PersistentCookieJar cookieJar = (PersistentCookieJar) webServiceClient.getCookieJar();
        cookieJar.clear();
    }
}
