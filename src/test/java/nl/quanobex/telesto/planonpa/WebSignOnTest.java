/*
 * Tests web sign-on and web page tiles with a BackendServer started per test. A WebView loads
 * nothing under Robolectric, so the test fetches pages itself with open and fetch
 * (HttpURLConnection, redirects not followed). It then passes each page to pageFinished, which
 * calls the screen's WebViewClient hook and then its HTMLOUT JavaScript interface with the HTML.
 * The sign-on test keeps a browser's order: load the form, post the credentials, store the session
 * cookie in CookieManager, then finish the signed-on page, from which the app must reach Home.
 */
package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserPassLoginActivity;
import nl.quanobex.telesto.planonpa.activities.login.UserWebViewLoginActivity;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;
import nl.quanobex.telesto.planonpa.activities.web.WebViewActivity;
import nl.quanobex.telesto.planonpa.controllers.authentication.PlanonAccountManager;
import nl.quanobex.telesto.planonpa.utilities.RelativePathUtil;

/**
 * Signing in through a web sign-on page, and the Home tile of a web page, against the backend stand-in. A WebView
 * loads nothing here, so the test plays the browser: it fetches the pages and hands them to the screen's own hooks.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSignOnTest {

    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInThroughWebSignOnPageReachesHome() throws Exception {
        host.launch();
        host.waitForScreen(LoginChoiceActivity.class).findViewById(R.id.btn_normal_signin).performClick();
        UserPassLoginActivity form = host.waitForScreen(UserPassLoginActivity.class);
        EditText domain = form.findViewById(R.id.domain);
        domain.requestFocus();
        domain.setText(server.signOnUrl());
        // Entering the sign-on address and pressing Done must make the form show btn_sso_login,
        // which the next lines wait for and click.
        domain.onEditorAction(EditorInfo.IME_ACTION_DONE);
        View signOn = form.findViewById(R.id.btn_sso_login);
        host.waitFor("the sign-on button", signOn::isShown);
        signOn.performClick();

        UserWebViewLoginActivity web = host.waitForScreen(UserWebViewLoginActivity.class);
        WebView view = web.findViewById(R.id.loginWebView);
        // The web screen must load exactly the address typed into the domain field.
        assertEquals(server.signOnUrl(), shadowOf(view).getLastLoadedUrl());

        // The sign-on form itself is no signed-in page: the web view is shown for the user to fill in.
        pageFinished(view, server.signOnUrl(), fetch(server.signOnUrl(), null));
        // After the form page finishes, the view stays VISIBLE, showing the app did not take the
        // form page as a signed-in page.
        assertEquals(View.VISIBLE, view.getVisibility());

        // The form post: the session cookie is set and the browser follows to the signed-on page.
        HttpURLConnection post = open(server.signOnUrl() + "login", null);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("username=demo&password=demo".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, post.getResponseCode());
        // Location may be relative, so it is resolved against the sign-on address before use.
        String page = new URL(new URL(server.signOnUrl()), post.getHeaderField("Location")).toString();
        String cookie = post.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(page, cookie);
        // The Cookie header gets only the name=value part, the Set-Cookie text up to the first
        // ';', without attributes such as Path.
        pageFinished(view, page, fetch(page, cookie.substring(0, cookie.indexOf(';'))));

        host.waitForScreen(HomeActivity.class);
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        // A sign-in completed through the web page must be stored in the account with login type
        // LOGIN_TYPE_CLOUD.
        assertEquals("LOGIN_TYPE_CLOUD", PlanonAccountManager.getInstance().getStringDataFromAccount("loginType"));
        System.out.println(host.describe());
    }

    @Test
    public void webPageTileShowsThePageUnderItsTitle() throws Exception {
        host.signIn(server.baseUrl(), "demo", "demo");
        host.waitFor("the web page tile", () -> host.texts().contains("Service desk"));
        host.tap("Service desk");
        WebViewActivity screen = host.waitForScreen(WebViewActivity.class);
        // The tile opens WebViewActivity on the page's address joined to the server's base URL,
        // and its name becomes the action bar title.
        String url = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "welcome", url);
        assertEquals("Service desk", screen.getActionBar().getTitle().toString());
        // The page opens with the app's session, as the web view would show it.
        assertTrue(fetch(url, CookieManager.getInstance().getCookie(url)).contains("Signed on as demo"));
        System.out.println(host.describe());
    }

    @Test
    public void pageAddressIsJoinedToTheServer() {
        String base = this.server.baseUrl();
        // The local variable shadows the field, so the field is reached as this.server; base is
        // the full base URL and server only scheme, host and port.
        String server = "http://127.0.0.1:" + this.server.port();
        // A relative path with or without a leading slash joins to the same absolute URL, and an
        // absolute https address passes through unchanged.
        assertEquals(server + "/mobile/welcome", RelativePathUtil.getAbsoluteUrl(base, "mobile/welcome"));
        assertEquals(server + "/mobile/welcome", RelativePathUtil.getAbsoluteUrl(base, "/mobile/welcome"));
        assertEquals("https://example.org/desk", RelativePathUtil.getAbsoluteUrl(base, "https://example.org/desk"));
    }

    /** What the browser does when a page has loaded: the client's page-finished hook, then the script's HTMLOUT call. */
    private static void pageFinished(WebView view, String url, String html) throws Exception {
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Object htmlOut = shadowOf(view).getJavascriptInterface("HTMLOUT");
        // getMethod finds the public showHTML(String); setAccessible lets invoke succeed even when
        // the interface's own class is not public.
        Method showHtml = htmlOut.getClass().getMethod("showHTML", String.class);
        showHtml.setAccessible(true);
        showHtml.invoke(htmlOut, "<head>" + html + "</head>");
        AppHost.idle();
    }

    private static HttpURLConnection open(String url, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the sign-on post hands its 303 to the caller instead of
        // the page behind it.
        c.setInstanceFollowRedirects(false);
        // A null cookie sends no Cookie header at all.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static String fetch(String url, String cookie) throws IOException {
        HttpURLConnection c = open(url, cookie);
        // The whole body is read as UTF-8; an error status makes getInputStream throw an
        // IOException, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
