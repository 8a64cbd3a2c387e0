/*
 * Runs a web-based federated login inside a WebView and, once a signed-in page is seen, turns the
 * browser session into a stored account. onCreate sets up the view and loads the domain URL from
 * the intent. Each finished page has its cookies copied into a persistent OkHttp cookie jar, and
 * its HTML is handed back through a JavaScript bridge. The bridge checks the HTML for marker
 * strings and the page host against the start domain; on a match it stores the cookies and URL in
 * the shared web service data and asks LoginHelper to log in. The success callback then creates or
 * edits the account and navigates to startup.
 */
package nl.quanobex.telesto.planonpa.activities.login;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import nl.quanobex.telesto.planonpa.App;
import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.settings.SettingsActivity;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.models.WebserviceProvider;
import nl.quanobex.telesto.planonpa.utilities.LoginHelper;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.api.model.Person;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class UserWebViewLoginActivity extends AccountAuthenticatorActivity implements LoginHelper.OnLoginResultListener {
    /**
     * Set in onPageFinished only when the page had cookies, and read later by the bridge and
     * createAccount, so the bridge sees the URL of the last finished page that carried cookies.
     */
    private String PAGE_FINISHED_URL = null;
    public static final String PARAM_IGNORESSL = "ignoreSSL";
    public static final String PARAM_CONFIRM_CREDENTIALS = "comfirmCredentials";
    public static final String PARAM_DOMAIN = "domain";
    public static final String PARAM_APP_FRESH_START = "appfreshstart";
    private boolean isPageLoadedComplete = false;

    private WebView loginWebView;
    private LoginHelper loginHelper;
    private ProgressBar contentCheckerProgress;

    /**
     * Rebuilt from the WebView cookie header on every finished page that has cookies; the bridge
     * hands it to the web service data and reads a cookie domain from it.
     */
    private CookieJar cookieStore;
    private String domain;
    /**
     * Text searched for in the page HTML; finding this, the next marker or either logout link
     * fragment counts as a signed-in page.
     */
    public static final String WEB_SERVICE_NAME1 = "Currently mounted URL:";
    public static final String WEB_SERVICE_NAME2 = "Currently mounted URLS:";
    private boolean confirmCredentials = false;
    private boolean appFreshStart = true;
    /**
     * When true, pressing back also opens the settings screen after this activity finishes.
     */
    private boolean backstackCleared = false;
    private View loadView;
    private ProgressDialog progressDialog;
    public static final int SETTINGS_REQUEST_CODE = 1;
    public static final String LOGOUT_BUTTON = ":logout::ILinkListener::\">Logout</a>";
    public static final String LOGOUT_BUTTON2 = ".ILinkListener-logout\">Logout</a>";
    private ProgressBar progress;
    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_web_view_login);
        loginWebView = (WebView) findViewById(R.id.loginWebView);
        WebSettings webSettings = loginWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        this.contentCheckerProgress = (ProgressBar) findViewById(R.id.pageContentCheckProgress);
        this.loadView = findViewById(R.id.loadView);
        progress = (ProgressBar) findViewById(R.id.progressbar);

        loginWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible for any value below 100, so it disappears only when
                // loading completes.
                if(newProgress==100){
                    progress.setVisibility(View.INVISIBLE);
                }else{
                    progress.setVisibility(View.VISIBLE);
                }
                if (newProgress >= 25) {
                    isPageLoadedComplete = true;
                }
                progress.setProgress(newProgress);
            }
        });

        loginWebView.setWebViewClient(new WebViewClient(){


            @Override
            public void onPageFinished(WebView view, String url) {
                // CookieManager gives a header-style string such as "a=1; b=2" for the URL, or
                // null when the page has no cookies.
                String cookies = CookieManager.getInstance().getCookie(url);
                if(cookies!=null){
                    cookieStore = getCookieStore(cookies, getDomainName(url));
                    PAGE_FINISHED_URL = url;
                }
                // Injected script passes the page's html inner markup, wrapped in head tags, to
                // the HTMLOUT bridge registered below, which runs it off the UI thread.
                view.  loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");


                // The tick interval equals the total time, so onTick does no work and only
                // onFinish matters, 10 seconds later; each finished page starts its own timer.
                CountDownTimer countDownTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        ConnectivityManager connectivityManager
                                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                        // With no active network the loading views are partly cleared and an error
                        // is shown, but the web view stays hidden.
                        if(activeNetworkInfo==null){
                            Context context = getBaseContext();
                            String message = getString(R.string.text_error_no_connection);
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(context, message, duration).show();
                            contentCheckerProgress.setVisibility(View.INVISIBLE);
                        }else{
                            contentCheckerProgress.setVisibility(View.INVISIBLE);
                            loadView.setVisibility(View.INVISIBLE);
                            loginWebView.setVisibility(View.VISIBLE);
                        }
                    }
                }.start();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loginWebView.setVisibility(View.INVISIBLE);
                contentCheckerProgress.setVisibility(View.VISIBLE);
                loadView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
        });
        // JavaScript is required for the injected javascript: URL, and the bridge name must match
        // the HTMLOUT name used in that script.
        loginWebView.getSettings().setJavaScriptEnabled(true);
        loginWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        loginHelper = new LoginHelper(this);
        loginHelper.setOnLoginResultListener(this);

        Intent  intent = getIntent();
        domain = intent.getStringExtra(PARAM_DOMAIN);
        // SSL checking is kept unless the caller explicitly passes true.
        loginHelper.setIgnoreSSL(intent.getBooleanExtra(PARAM_IGNORESSL, false));
        confirmCredentials = intent.getBooleanExtra(PARAM_CONFIRM_CREDENTIALS, false);
        // Defaults to true, so the first load clears the WebView cache and all cookies unless the
        // caller says otherwise.
        appFreshStart = intent.getBooleanExtra(PARAM_APP_FRESH_START, true);

        backstackCleared = intent.getBooleanExtra("key_back_stack_cleared", false);
        startWebPageLoad(appFreshStart);
    }
    /**
     * Handles the page results.
     * @param success whether a logged-in page was detected; the web view then stays hidden
     */
    private void handlePageResults(final boolean success) {
        // Posted to the main thread because the bridge calls this from a non-UI thread; on success
        // the web view stays hidden while login continues.
        this.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        contentCheckerProgress.setVisibility(View.INVISIBLE);
                        loadView.setVisibility(View.INVISIBLE);
                        if (!success) {
                            loginWebView.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    public static String getDomainName(String string) {
        // If no protocol present, add it.
        if(!string.startsWith("http") && !string.startsWith("https")) {
            string = "http://" + string;
        }

        try {
            // Parse the string into a URL.
            URL url = new URL(string);

            // Get the url's host/domain.
            String result = url.getHost();

            // If the domain starts with "www", remove "www".
            if(result.startsWith("www")) {
                result = result.substring("www".length() + 1);
            }

            return result;
        }
        catch(MalformedURLException ignored) {
            // There was some issue with the supplied string; return an empty string.

        }

        // Return the result.
        return "";
    }

    /**
     * Re-reads the domain from the intent each time; a null domain means nothing is loaded. With
     * clearData the cache and every cookie are wiped first, so the user must sign in again.
     */
    private void startWebPageLoad(boolean clearData){
        this.domain= getIntent().getStringExtra(PARAM_DOMAIN);
        if(domain!=null) {

            if(clearData) {
                loginWebView.clearCache(true);
                CookieManager.getInstance().removeAllCookie();
            }
            loginWebView.loadUrl(domain);
        }
    }


    class MyJavaScriptInterface
    {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void showHTML(String html) {
            // Both a marker in the HTML and a page host matching the start domain are needed to
            // accept the login.
            if((html.contains(WEB_SERVICE_NAME1) || html.contains(WEB_SERVICE_NAME2) || html.contains(LOGOUT_BUTTON)
                    || html.contains(LOGOUT_BUTTON2)) && isOnLoginHost(PAGE_FINISHED_URL)){
                handlePageResults(true);
                Toast.makeText(UserWebViewLoginActivity.this, "Federated login succesfull", Toast.LENGTH_LONG).show();
                PAGE_FINISHED_URL = PAGE_FINISHED_URL.contains("mobile") ? PAGE_FINISHED_URL.substring(0, PAGE_FINISHED_URL.lastIndexOf("mobile")+6) : PAGE_FINISHED_URL;
                WebserviceProvider.createInstance(UserWebViewLoginActivity.this);
                // Session cookies and URL are stored in the shared web service data before login
                // starts, because the login request runs against that session.
                WebServiceData.getInstance().setCloudSession(cookieStore);
                WebServiceData.getInstance().setLoginDetails(cookieStore);
                WebServiceData.getInstance().setWebViewURL(PAGE_FINISHED_URL);
                progressDialog = new ProgressDialog(UserWebViewLoginActivity.this);
                progressDialog.setTitle(getString(R.string.text_please_wait));
                progressDialog.setMessage(getString(R.string.text_progress_authenticating));
                progressDialog.show();

                // The second argument is the domain of the first cookie the jar returns for the
                // start URL. The result arrives through the OnLoginResultListener callbacks below.
                loginHelper.login(PAGE_FINISHED_URL, cookieStore.loadForRequest(HttpUrl.parse(domain)).get(0).domain(), null, null);
            }else {
                handlePageResults(false);
            }
        }
    }

    private boolean isOnLoginHost(String url) {
        HttpUrl start = domain != null ? HttpUrl.parse(domain) : null;
        if (url == null || start == null) {
            return false;
        }
        String pageDomain = getDomainName(url).toLowerCase(Locale.ROOT);
        String host = start.host().toLowerCase(Locale.ROOT);
        return !pageDomain.isEmpty() && (host.equals(pageDomain) || host.endsWith("." + pageDomain));
    }

    public static CookieJar getCookieStore(String value, String domain){
        // Splitting on ";" and then on the first "=" keeps any "=" inside a value; an entry with
        // no "=" becomes a cookie with an empty value. Names are trimmed, so " b=2" yields name
        // "b" and value "2".
        String[] splitString = value.split(";");
        List<Cookie> cookies = new ArrayList<>();

        // Backed by shared preferences from the web service data context, so saved cookies outlive
        // this activity.
        PersistentCookieJar cookieJar = new PersistentCookieJar(
                new SetCookieCache(),
                new SharedPrefsCookiePersistor(WebServiceData.getInstance().getContext()));

        for (int i = 0; i< splitString.length; i++){
            String [] splitString1 = splitString[i].split("=", 2);
            try {
                if(splitString1.length==2) {
                    cookies.add(new Cookie.Builder().domain(domain).name(splitString1[0].trim()).value(splitString1[1]).build());
                }else{
                    cookies.add(new Cookie.Builder().domain(domain).name(splitString1[0].trim()).value("").build());
                }
            }catch (IllegalArgumentException e){
                Log.e("UserWebViewLogin", "IllegalArgumentException on: "+splitString1[0], e);
            }
        }
        cookieJar.saveFromResponse(HttpUrl.parse(domain), cookies);
        return cookieJar;
    }

    /**
     * Called only after a successful login. The trimmed page URL is passed for both the first two
     * arguments, the account becomes active, and startup is opened with a forced re-login.
     */
    private void createAccount() {
        String logintype = "LOGIN_TYPE_CLOUD";
        Account account = loginHelper.createOrEditAccount(PAGE_FINISHED_URL, PAGE_FINISHED_URL, null, logintype);
        PlanonAccountManager.getInstance().setActiveAccount(account); // Naar singleton

        App app = (App)getApplication();
        HashMap<String, Object> params = new HashMap<>();
        params.put("key_force_relogin", Boolean.TRUE.toString());
        params.put("key_add_listener", false);
        app.getNavigationFactory().goToStartup(this, params);
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first; settings is opened afterwards only when the
        // caller cleared the back stack.
        super.onBackPressed();
        if(backstackCleared) {
            App app = (App)getApplication();
            app.getNavigationFactory().goToSettings(this, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        XLog.debug("onCreateOptionsMenu called");
        getMenuInflater().inflate(R.menu.activity_userwebviewlogin, menu);
        return true;
    }

    /**
     * Settings is opened for a result under SETTINGS_REQUEST_CODE; refresh reloads the domain
     * without clearing cache or cookies.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                i.putExtra("Source", "UserWebViewLoginActivity");
                startActivityForResult(i, SETTINGS_REQUEST_CODE);
                break;
            case R.id.menu_refresh:
                startWebPageLoad(false);
                break;

            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return true;
    }

    @Override
    public void onLoginSuccess(Person person) {
        // The dialog is created by the bridge before login starts, so it exists whenever login was
        // started from there.
        progressDialog.dismiss();
        createAccount();
        // Set after createAccount, which has already made the new account active.
        PlanonAccountManager.getInstance().setActiveAccountPerson(person);
    }

    @Override
    public void onLoginCancelled() {

    }

    @Override
    public void onLoginFailed(Exception e) {
        // Guarded because a failure callback may arrive without the bridge having created the
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(UserWebViewLoginActivity.this, "Login failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSslCertificateFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(UserWebViewLoginActivity.this, "SSL certificate check failed", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

}
