/*
 * Intercepts web view navigation to any URL that starts with the activity's oauthToken, opens that
 * URL in an external viewer and closes the activity; all other URLs load in the web view as usual.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class RedirectWebViewClient extends WebViewClient {

	final ActivityWebView activity;
	
	RedirectWebViewClient(ActivityWebView activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(activity.oauthToken))
		{
			// A non-empty oauthRealToken replaces each occurrence of oauthToken in the URL before
			// it is opened.
			if (activity.oauthRealToken != null && !activity.oauthRealToken.isEmpty())
				url = url.replace(activity.oauthToken, activity.oauthRealToken);
			
			Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browser);
			activity.finish();
			return true;
		}
		return false;
	}
}
