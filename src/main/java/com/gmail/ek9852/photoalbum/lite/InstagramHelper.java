/*
 * Runs the Instagram OAuth authorization-code flow. startAuthorization sends the user to the
 * authorize page, in a browser or in ActivityWebView depending on a device check.
 * requestAccessToken later exchanges the returned code for a token and profile. It posts a form,
 * reads the whole body through readResponse and maps the JSON into an InstagramUser. Both steps
 * use the same redirect URI literal, and the two must stay identical for the exchange to match the
 * authorization.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstagramHelper
{
	public static InstagramUser requestAccessToken(String authCode)
			throws AuthenticatorException, IOException, JSONException
	{
		URL url;
		HttpURLConnection conn;
		url = new URL(InstagramApi.server() + "/oauth/access_token");
		conn = (HttpURLConnection) url.openConnection();

		try {
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			// The form body is written before the status is read. getOutputStream already opens
			// the connection, so the later connect() has no further effect.
			conn.setRequestMethod("POST");
			conn.setUseCaches (false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Create the form content
			String redirectUri = "com-example-photoalbum-lite-instagram-oauth://oauth";
			// Both values are URL-encoded as UTF-8, so characters such as ':' and '/' in the
			// redirect URI survive the form encoding.
			String urlParameters = "client_id="
					+ "YOUR_INSTAGRAM_CLIENT_ID"
					+ "&client_secret="
					+ "YOUR_INSTAGRAM_CLIENT_SECRET"
					+ "&grant_type=authorization_code"
					+ "&redirect_uri="
					+ URLEncoder.encode(redirectUri, "UTF-8")
					+ "&code=" + URLEncoder.encode(authCode, "UTF-8");
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os,
					"UTF-8"));
			writer.write(urlParameters);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			// getResponseCode sends the request and waits for the status, within the 10-second
			// timeouts set above.
			int response = conn.getResponseCode();

			String result = null;
			switch (response) {
				// A 200 body must hold access_token and a user object with id, username and
				// full_name. Any missing key makes getString throw JSONException to the caller.
				case HttpURLConnection.HTTP_OK:
					result = readResponse(conn);
					JSONObject json = new JSONObject(result);
					InstagramUser user = new InstagramUser();
					user.accessToken = json.getString("access_token");
					json = json.getJSONObject("user");
					user.userId = json.getString("id");
					user.username = json.getString("username");
					user.fullName = json.getString("full_name");
					return user;

				// 403 and 401 are both reported as an authorization failure. Every other status
				// also throws, so the method returns only on 200.
				case HttpURLConnection.HTTP_FORBIDDEN:
				case HttpURLConnection.HTTP_UNAUTHORIZED: {
					Log.e("InstagramHelper", "Unauth: " + response); 
					throw new AuthenticatorException("instagram unauth");
				}

				default: {
					Log.e("InstagramHelper", "Unknown response code: " + response); 
					throw new AuthenticatorException("instagram unknown response code");
				}
			}
		} finally {
			// Runs on every exit path, including the throws above.
			conn.disconnect();
		}
	}
	
	/**
	 * Reads with the platform default charset and appends a newline after each line. An empty body
	 * yields an empty string, and any other body ends with a newline.
	 */
	private static String readResponse(HttpURLConnection conn) throws IOException{
		InputStream in = new BufferedInputStream(conn.getInputStream());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder result = new StringBuilder();
		String line = null;
		while((line = reader.readLine()) != null){
			result.append(line).append("\n");
		}
		reader.close();
		in.close();
		return result.toString();   
	}

	/**
	 * Asks only for an authorization code (response_type=code). The code comes back through the
	 * redirect URI and is then passed to requestAccessToken.
	 */
	public static void startAuthorization(Context context)
	{
		String url = InstagramApi.server() + "/oauth/authorize/?client_id=" +
	            "YOUR_INSTAGRAM_CLIENT_ID" +
	            "&redirect_uri=" +
	            "com-example-photoalbum-lite-instagram-oauth://oauth";

		url += "&response_type=code";
		
		// Matching devices get ActivityWebView, with the URL as its data and the redirect scheme
		// in the OAUTH extra. All other devices open the URL with ACTION_VIEW.
		if (!isAmazonDevice) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			Intent i = new Intent(context, ActivityWebView.class);
			i.setData(Uri.parse(url));
			i.putExtra("OAUTH", "com-example-photoalbum-lite-instagram-oauth");
			context.startActivity(i);
		}
	}

	/**
	 * Set once when the class loads. It is true only when Build.MODEL starts with the given prefix
	 * and Build.MANUFACTURER equals the given string exactly, case included.
	 */
	static final boolean isAmazonDevice;
	static {
		isAmazonDevice = Build.MODEL.startsWith("AFT", 0) && Build.MANUFACTURER.equals("amazon");
	}
}
