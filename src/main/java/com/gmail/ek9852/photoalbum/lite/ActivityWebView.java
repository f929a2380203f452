/*
 * Shows a remote page, passed as the intent's data URI, in a WebView after removing all stored
 * cookies. openAuthorization either sends the URL to any handler of ACTION_VIEW, or starts this
 * activity with the URL as data and the scheme under "OAUTH". onCreate reads those extras, turns
 * on JavaScript and zoom, turns off caching, and gives page handling to a RedirectWebViewClient
 * built with this activity.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Activity that loads the given URL in a WebView.
 * 
 */
public class ActivityWebView extends Activity
{

	/**
	 * Read from the launching intent's extras; openAuthorization puts only "OAUTH", so
	 * oauthRealToken is null when the activity is started that way.
	 */
	String oauthToken, oauthRealToken;

	/**
	 * Clear all WebView cookies.
	 */
	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context)
	{
	    // From API 22 the CookieManager removes and flushes directly. Older releases create a
	    // CookieSyncManager and sync it around the removal so the change is written to storage.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }else{
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cookies are removed before the page loads, so it starts without an earlier session.
		clearCookies(this);
		setContentView(R.layout.activity_webview);

		Uri uri = getIntent().getData();
		Bundle ext = getIntent().getExtras();
		oauthToken = ext.getString("OAUTH");
		oauthRealToken = ext.getString("OAUTH_REAL");

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebViewClient(new RedirectWebViewClient(this));

		// Load remote url.
		webView.loadUrl(uri.toString());
	}

	/**
	 * Opens a sign-in page: in the browser, or here on Amazon devices, where a redirect to the
	 * scheme comes back to the app.
	 */
	static void openAuthorization(Context context, String url, String scheme) {
		if (!InstagramHelper.isAmazonDevice) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			Intent i = new Intent(context, ActivityWebView.class);
			i.setData(Uri.parse(url));
			i.putExtra("OAUTH", scheme);
			context.startActivity(i);
		}
	}
}
