/*
 * Builds an Instagram API address from the configurable server and a relative path, and fetches it
 * as one JSON object through JsonFetcher.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AuthenticatorException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries the Instagram API, at the setting "pref_instagram_server". The path carries the
 * access token in its query string.
 */
final class InstagramApi {
	private InstagramApi() {
	}

	/** Where the service lives: the setting "pref_instagram_server", by default the real address. */
	static String server() {
		return ServiceSettings.get("pref_instagram_server", "https://api.instagram.com");
	}

	static JSONObject query(String path, String accessToken)
			throws AuthenticatorException, IOException, JSONException {
		return JsonFetcher.get(server() + "/v1/" + path, null);
	}
}
