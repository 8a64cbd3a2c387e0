package nl.quanobex.telesto.planonpa.activities.web;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import nl.quanobex.telesto.planonpa.R;
import nl.quanobex.telesto.planonpa.activities.BasePlanonActivity;
import nl.quanobex.telesto.planonpa.utilities.ActionbarTitleColorSetter;
import nl.quanobex.telesto.planonpa.utilities.XLog;
import nl.quanobex.telesto.webservice.impl.factories.WebServiceData;
import nl.quanobex.telesto.webservice.impl.remote.WebServiceClient;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Shows a web page of a home screen tile in the app. The key_master_extras map holds the page's
 * URL (key_web_page_url) and the title for the action bar (key_web_page_title). Links open in the
 * same view; back steps back through the visited pages first.
 */
public class WebViewActivity extends BasePlanonActivity
{
	private WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_webview_layout);

		String url = null;
		String title = null;

		Bundle extras = getIntent().getExtras();
		Object master = extras != null ? extras.get("key_master_extras") : null;
		if (master instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) master;
			Object urlValue = map.get("key_web_page_url");
			Object titleValue = map.get("key_web_page_title");
			url = urlValue != null ? urlValue.toString() : null;
			title = titleValue != null ? titleValue.toString() : null;
		}

		if (!TextUtils.isEmpty(title))
		{
			ActionbarTitleColorSetter.setTitle(this, title);
		}
		else
		{
			ActionbarTitleColorSetter.setTitle(this, R.string.app_name);
		}

		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		// Pages and the links on them stay in this view instead of opening a browser.
		webView.setWebViewClient(new WebViewClient());

		if (TextUtils.isEmpty(url))
		{
			XLog.debug("Web page screen opened without a url");
			return;
		}

		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
		{
			shareSessionCookies(url);
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (webView != null)
		{
			webView.saveState(outState);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (webView != null)
		{
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * Hands the app's session cookies for the page's url to the web view, so a page on the
	 * backend's own server opens logged in. Cookies of other hosts do not match the url and stay
	 * out.
	 */
	@SuppressWarnings("deprecation")
	private void shareSessionCookies(String url)
	{
		HttpUrl httpUrl = HttpUrl.parse(url);
		// Without a context the web service client (and its cookie jar) does not exist yet.
		if (httpUrl == null || WebServiceData.getInstance().getContext() == null)
		{
			return;
		}
		try
		{
			CookieJar jar = WebServiceClient.getInstance().getCookieJar();
			if (jar == null)
			{
				return;
			}
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			for (Cookie cookie : jar.loadForRequest(httpUrl))
			{
				cookieManager.setCookie(url, cookie.toString());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				cookieManager.flush();
			}
		}
		catch (RuntimeException e)
		{
			// Without the cookies the page still opens, only not logged in.
			XLog.error("Could not share the session with the web page", e);
		}
	}
}
