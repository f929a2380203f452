package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Asynchronous Flickr authentication token task
 */
class FlickrAuthTokenTask extends AsyncTask<String, Void, com.googlecode.flickrjandroid.oauth.OAuth> {
    private PhotoAlbumSettings settings;

    /**
     * Constructs Flickr authentication token asynchronous task
     *
     * @param settings settings activity
     */
    FlickrAuthTokenTask(PhotoAlbumSettings settings) {
        this.settings = settings;
    }

    @Override
    protected com.googlecode.flickrjandroid.oauth.OAuth doInBackground(String... params) {
        return fetchOAuthToken(params);
    }

    protected com.googlecode.flickrjandroid.oauth.OAuth fetchOAuthToken(String... params) {
        // params must hold at least three strings in this order: the request token, its secret and
        // the verifier. Fewer throws ArrayIndexOutOfBoundsException on the background thread.
        String apiKey = params[0];
        String secretKey = params[1];
        String verifier = params[2];
        com.googlecode.flickrjandroid.oauth.OAuthInterface service = FlickrService.getInstance().createFlickr().getOAuthInterface();
        com.googlecode.flickrjandroid.oauth.OAuth result;
        try {
            result = service.getAccessToken(apiKey, secretKey, verifier);
        } catch (Exception e) {
            Log.e("GetFlickrOAuthTokenTask", String.valueOf(e.getMessage()));
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(com.googlecode.flickrjandroid.oauth.OAuth result) {
        deliverToken(result);
    }

    /**
     * Deliver result to the settings activity
     *
     * @param result authentication token
     */
    protected void deliverToken(com.googlecode.flickrjandroid.oauth.OAuth result) {
        // Runs on the UI thread. A null settings reference skips delivery.
        if (settings != null) {
            settings.onFlickrAuthResult(result);
        }
    }
}
