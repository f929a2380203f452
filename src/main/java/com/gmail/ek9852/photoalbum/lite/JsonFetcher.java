/*
 * Performs blocking HTTP GETs and parses each body as one JSON object. fetch builds a Picasa feed
 * address and its Authorization header, get opens the connection with timeouts and disconnects it
 * on every path, and response turns the status code into an exception or reads the body. Callers
 * must run it off the UI thread.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AuthenticatorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches JSON feeds. Picasa feeds are relative to the setting "pref_picasa_server".
 */
final class JsonFetcher {
	private JsonFetcher() {
	}

	/**
	 * Fetches a Picasa feed path with the token: type 1 is an account-manager token, type 0 an
	 * OAuth token.
	 */
	static JSONObject fetch(String feedPath, String token, int tokenType)
			throws AuthenticatorException, IOException, JSONException {
		String server = ServiceSettings.get("pref_picasa_server", "https://picasaweb.google.com");
		// Any tokenType other than 1 is sent as a Bearer token, not only 0.
		return get(server + "/data/feed/api/" + feedPath,
				tokenType == 1 ? "GoogleLogin auth=" + token : "Bearer " + token);
	}

	/** GETs a JSON object; a refused authorization (401, 403) is an AuthenticatorException. */
	static JSONObject get(String url, String authorization)
			throws AuthenticatorException, IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are 10 s, so an unresponsive server ends in an IOException rather than
			// a hang.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (authorization != null) {
				conn.setRequestProperty("Authorization", authorization);
			}
			return response(conn);
		} finally {
			conn.disconnect();
		}
	}

	/** The JSON object that the connection answers; a refused authorization (401, 403) is an AuthenticatorException. */
	static JSONObject response(HttpURLConnection conn) throws AuthenticatorException, IOException, JSONException {
		int code = conn.getResponseCode();
		// 401 and 403 become AuthenticatorException, checked before the general non-200 case.
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new AuthenticatorException("not authorized: " + code);
		}
		if (code != HttpURLConnection.HTTP_OK) {
			// Every other code, including other 2xx codes such as 204, is an IOException naming
			// the URL.
			throw new IOException("HTTP " + code + " for " + conn.getURL());
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		in.close();
		// The whole body is decoded as UTF-8; text that is not one JSON object throws
		// JSONException.
		return new JSONObject(body.toString("UTF-8"));
	}
}
