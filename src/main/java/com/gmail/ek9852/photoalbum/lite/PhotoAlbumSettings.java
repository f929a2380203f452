/*
 * Hosts the settings fragment full screen and stores photo-source logins in the default shared
 * preferences. Login callbacks for Flickr, Instagram and Picasa save the tokens, enable the source
 * and make it the active photo source, using the codes PhotoSourceChooser uses (1 Flickr, 4
 * Picasa, 5 Instagram). Clearing a login disables that source and resets the active source to 0 if
 * it pointed there. OAuth redirects arrive through onNewIntent, where the URI scheme decides which
 * token task runs on the query values.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

public class PhotoAlbumSettings extends Activity {

	/**
	 * Reads the token secret saved by saveFlickrAuth; onNewIntent passes it to the token exchange.
	 */
	private String getFlickrSecret() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String secret = settings.getString("pref_flickr_secret", "");
		return secret;
	}

	@SuppressWarnings("deprecation")
	final void clearPicasaPrefs() {
		AccountManager accountManager = AccountManager.get(this);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String token = preferences.getString("pref_picasa_token", null);

		// The account-manager token is invalidated only when no refresh token is stored, which is
		// the case for tokens saved by handlePicasaAuthToken rather than savePicasaAuth.
		if (preferences.getString("pref_picasa_refresh_token", null) == null) {
			if (token != null)
				accountManager.invalidateAuthToken("com.google", token);
		}

		int type = preferences.getInt("pref_select_photosource", 0);

		SharedPreferences.Editor ed = preferences.edit();

		ed.remove("pref_picasa_username");
		// Storing null removes the key, the same as the remove calls next to it.
		ed.putString("pref_picasa_token", null);
		ed.remove("pref_picasa_refresh_token");
		ed.putBoolean("pref_enable_picasa", false);
		// The active source falls back to 0 only if it was Picasa (4).
		if (type == 4) {
			ed.putInt("pref_select_photosource", 0);
		}

		ed.commit();
	}

	/**
	 * Expects a finished account-manager request; any exception from getResult, including
	 * cancellation, shows a toast and leaves the preferences unchanged.
	 */
	static void handlePicasaAuthToken(Context context,
			AccountManagerFuture<Bundle> future) {
		Bundle bnd;
		try {
			bnd = future.getResult();
		} catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.cannot_auth_picasa),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// A token from the account manager is stored with no refresh token, which is how
		// clearPicasaPrefs later knows to invalidate it.
		String authtoken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
		String accountname = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = settings.edit();

		ed.putString("pref_picasa_username", accountname);
		ed.putString("pref_picasa_token", authtoken);
		ed.remove("pref_picasa_refresh_token");
		ed.putBoolean("pref_enable_picasa", true);
		ed.putInt("pref_select_photosource", 4);

		ed.commit();
	}

	/**
	 * A null auth clears all four Flickr values, disables the source and resets the active source
	 * from 1 to 0; a non-null auth stores the values and selects Flickr (1).
	 */
	void saveFlickrAuth(com.googlecode.flickrjandroid.oauth.OAuth auth) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		int photoType = settings.getInt("pref_select_photosource", 0);
		SharedPreferences.Editor ed = settings.edit();
		String token = null;
		String secret = null;
		String userId = null;
		String username = null;
		if (auth != null) {
			token = auth.getToken().getOauthToken();
			secret = auth.getToken().getOauthTokenSecret();
			userId = auth.getUser().getId();
			username = auth.getUser().getUsername();
		}
		ed.putString("pref_flickr_token", token);
		ed.putString("pref_flickr_secret", secret);
		ed.putString("pref_flickr_userid", userId);
		ed.putString("pref_flickr_username", username);
		ed.putBoolean("pref_enable_flickr", auth != null);
		if (auth != null) {
			ed.putInt("pref_select_photosource", 1);
		} else if (photoType == 1) {
			ed.putInt("pref_select_photosource", 0);
		}
		ed.commit();
	}

	/**
	 * Called only from onInstagramAuthResult with a non-null user; it stores the token and name
	 * and selects Instagram (5).
	 */
	private void saveInstagramAuth(InstagramUser user) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		int photoType = settings.getInt("pref_select_photosource", 0);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("pref_instagram_token", user.accessToken);
		ed.putString("pref_instagram_username", user.username);
		ed.putBoolean("pref_enable_instagram", user != null);
		if (user != null) {
			ed.putInt("pref_select_photosource", 5);
		} else if (photoType == 5) {
			ed.putInt("pref_select_photosource", 0);
		}
		ed.commit();
	}

	/**
	 * Stores both tokens and always selects Picasa (4); the value read into photoType has no
	 * effect.
	 */
	private void savePicasaAuth(PicasaCredentials credentials) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		@SuppressWarnings("unused")
		int photoType = settings.getInt("pref_select_photosource", 0);

		SharedPreferences.Editor ed = settings.edit();

		ed.putString("pref_picasa_token", credentials.accessToken);
		ed.putString("pref_picasa_refresh_token", credentials.refreshToken);
		ed.putBoolean("pref_enable_picasa", true);
		ed.putInt("pref_select_photosource", 4);

		ed.commit();
	}

	/**
	 * Empties the Instagram values and disables the source; the active source is reset to 0 only
	 * if it was 5.
	 */
	final void clearInstagramPrefs() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		int photoType = settings.getInt("pref_select_photosource", 0);
		SharedPreferences.Editor ed = settings.edit();
		ed.putString("pref_instagram_username", null);
		ed.putString("pref_instagram_token", null);
		ed.putBoolean("pref_enable_instagram", false);
		if (photoType == 5) {
			ed.putInt("pref_select_photosource", 0);
		}
		ed.commit();
	}

	public void onFlickrAuthResult(com.googlecode.flickrjandroid.oauth.OAuth auth) {
		if (auth != null) {
			com.googlecode.flickrjandroid.people.User user = auth.getUser();
			com.googlecode.flickrjandroid.oauth.OAuthToken token = auth.getToken();
			// The login is saved only when the user id, token and token secret are all present;
			// otherwise a long toast reports the failure.
			if (user == null || user.getId() == null || token == null
					|| token.getOauthToken() == null || token.getOauthTokenSecret() == null)
				Toast.makeText(this, getString(R.string.flickr_fail_to_oauth),
						Toast.LENGTH_LONG).show();
			else
				saveFlickrAuth(auth);
		} else {
			Toast.makeText(this, getString(R.string.flickr_fail_to_oauth),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onInstagramAuthResult(InstagramUser user) {
		if (user != null) {
			saveInstagramAuth(user);
		} else {
			Toast.makeText(this, getString(R.string.cannot_auth_instagram),
					Toast.LENGTH_LONG).show();
		}
	}

	public void onPicasaAuthResult(PicasaCredentials credentials) {

		if (credentials != null) {
			savePicasaAuth(credentials);
		} else {
			Toast.makeText(this, getString(R.string.cannot_auth_picasa),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From API 16 the window is made full screen.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		// Replacing android.R.id.content shows the settings fragment without a layout file.
		transaction.replace(android.R.id.content, new SettingsFragment());
		transaction.commit();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String scheme = intent.getScheme();
		// Flickr redirect: the query must be exactly two name=value pairs, token first and
		// verifier second, or it is ignored. Example: a=T&b=V gives token T and verifier V.
		if ("com-example-photoalbum-lite-oauth".equals(scheme)) {
			Uri uri = intent.getData();
			String query = uri.getQuery();
			String[] v = query.split("&");
			if (v == null || v.length != 2)
				return;
			// Keeps the text after the first '='; a pair with no '=' is kept whole, because
			// indexOf returns -1 and the substring starts at 0.
			String oauthToken = v[0]
					.substring(v[0].indexOf("=") + 1);
			String oauthVerifier = v[1]
					.substring(v[1].indexOf("=") + 1);
			String secret = getFlickrSecret();

			if (secret != null) {
				// The token task receives the token, the stored secret and the verifier, in that
				// order.
				new FlickrAuthTokenTask(this).execute(oauthToken, secret,
						oauthVerifier);
			}
		} else if ("com-example-photoalbum-lite-instagram-oauth"
				.equals(scheme)) {
			Uri uri = intent.getData();

			String codeString = uri.getQuery();
			// Everything after the first '=' of the whole query becomes the code, so code=X gives
			// X.
			String code = codeString.substring(codeString.indexOf("=") + 1);
			new InstagramAuthTokenTask(this).execute(code);
		} else if ("com-example-photoalbum-lite-picasa-oauth"
				.equals(scheme)) {
			Uri uri = intent.getData();

			String codeString = uri.getQuery();
			String code = codeString.substring(codeString.indexOf("=") + 1);
			// Same extraction as the Instagram branch, with the code passed to the Picasa token
			// task.
			new PicasaAuthTokenTask(this).execute(code);
		}
	}

}
