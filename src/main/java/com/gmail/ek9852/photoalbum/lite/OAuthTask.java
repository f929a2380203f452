/*
 * Runs the first leg of Flickr's OAuth sign-in off the UI thread: doInBackground gets a request
 * token, stores its secret and builds the authorization address, and onPostExecute on the UI
 * thread opens that page or shows a failure toast. Any exception becomes a null result.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.auth.Permission;
import com.googlecode.flickrjandroid.oauth.OAuthInterface;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

/**
 * First step of the Flickr log-in: gets a request token, keeps its secret in
 * "pref_flickr_secret" for PhotoAlbumSettings.onNewIntent, and opens the authorization page.
 */
class OAuthTask extends AsyncTask<Void, Void, String> {
	/**
	 * Its scheme is the one passed to openAuthorization below; the two must change together.
	 */
	private static final String CALLBACK = "com-example-photoalbum-lite-oauth://oauth";
	private final Activity activity;

	OAuthTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			Flickr flickr = FlickrService.getInstance().createFlickr();
			OAuthInterface oauth = flickr.getOAuthInterface();
			OAuthToken token = oauth.getRequestToken(CALLBACK);
			SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			ed.putString("pref_flickr_secret", token.getOauthTokenSecret());
			// commit writes at once, so the secret is saved before onPostExecute opens the page.
			ed.commit();
			// flickrj-android names the real host in the page's address; the page is on the service's host
			return "https://" + FlickrService.server() + oauth.buildAuthenticationUrl(Permission.READ, token).getFile();
		} catch (Exception e) {
			Log.e("OAuthTask", "cannot get a Flickr request token: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String url) {
		// null stands for any failure in doInBackground, already logged there.
		if (url == null) {
			Toast.makeText(activity, R.string.flickr_fail_to_oauth, Toast.LENGTH_LONG).show();
		} else {
			ActivityWebView.openAuthorization(activity, url, "com-example-photoalbum-lite-oauth");
		}
	}
}
