/*
 * Runs the OAuth 2 authorization-code flow against the server configured in settings. addAccount
 * builds the authorization URL and opens it through ActivityWebView. The code that comes back is
 * passed to requestCredentials, which posts it to the token endpoint and keeps both tokens.
 * requestAccessToken makes the same kind of post with a stored refresh token. Both go through
 * postToken, which adds the client id and secret to every form and reads the JSON reply with
 * JsonFetcher.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in in the browser, for devices without a Google account, and the OAuth 2 token
 * exchanges that follow it. The server is the setting "pref_picasa_oauth_server".
 */
final class AccountAddHelper {
	private static final String CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
	private static final String REDIRECT_URI = "com-example-photoalbum-lite-picasa-oauth://oauth";
	private static final String SCOPE = "https://picasaweb.google.com/data/";

	private AccountAddHelper() {
	}

	/**
	 * Looked up on each call rather than kept in a field, so every request uses the setting's
	 * current value.
	 */
	private static String server() {
		return ServiceSettings.get("pref_picasa_oauth_server", "https://accounts.google.com");
	}

	/** Opens the sign-in page; its redirect comes back to PhotoAlbumSettings.onNewIntent. */
	static void addAccount(Activity activity) {
		// Only the redirect URI and the scope are percent-encoded; the client id is added as it
		// stands. The scheme passed to openAuthorization is the scheme that REDIRECT_URI begins
		// with.
		String url = server() + "/o/oauth2/auth?client_id=" + CLIENT_ID
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URI)
				+ "&response_type=code&scope=" + Uri.encode(SCOPE);
		ActivityWebView.openAuthorization(activity, url, "com-example-photoalbum-lite-picasa-oauth");
	}

	private static JSONObject postToken(String form) throws AuthenticatorException, IOException, JSONException {
		// The form passed in must already be URL-encoded. The finally block disconnects even when
		// writing the body or JsonFetcher.response throws.
		HttpURLConnection conn = (HttpURLConnection) new URL(server() + "/o/oauth2/token").openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			// Closing the stream ends the request body before the response is read.
			os.write((form + "&client_id=" + CLIENT_ID + "&client_secret=" + CLIENT_SECRET).getBytes("UTF-8"));
			os.close();
			return JsonFetcher.response(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** Trades the code from the redirect for an access and a refresh token. */
	static PicasaCredentials requestCredentials(String code) throws Exception {
		JSONObject json = postToken("grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
				+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8"));
		PicasaCredentials credentials = new PicasaCredentials();
		// getString throws JSONException when either token is missing, so a reply without
		// refresh_token fails the whole exchange instead of returning half-filled credentials.
		credentials.accessToken = json.getString("access_token");
		credentials.refreshToken = json.getString("refresh_token");
		return credentials;
	}

	/** Trades the refresh token for a new access token. */
	static String requestAccessToken(String refreshToken) throws Exception {
		return postToken("grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"))
				.getString("access_token");
	}
}
