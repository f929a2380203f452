package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Asynchronous Flickr authentication token task
 */
class FlickrAuthTokenTask extends AsyncTask<String, Void, com.a.a.c.a_2> {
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
    protected com.a.a.c.a_2 doInBackground(String... params) {
        return fetchOAuthToken(params);
    }

    protected com.a.a.c.a_2 fetchOAuthToken(String... params) {
        // params must hold at least three strings in this order: API key, secret key, verifier.
        // Fewer throws ArrayIndexOutOfBoundsException on the background thread.
        String apiKey = params[0];
        String secretKey = params[1];
        String verifier = params[2];
        com.a.a.c.c service = FlickrService.getInstance().createFlickr().a();
        com.a.a.c.a_2 result;
        try {
            result = service.a(apiKey, secretKey, verifier);
        } catch (Exception e) {
            Log.e("GetFlickrOAuthTokenTask", e.getMessage());
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(com.a.a.c.a_2 result) {
        deliverToken(result);
    }

    /**
     * Deliver result to the settings activity
     *
     * @param result authentication token
     */
    protected void deliverToken(com.a.a.c.a_2 result) {
        // Runs on the UI thread. A null settings reference skips delivery.
        if (settings != null) {
            settings.onFlickrTokenResult(result);
        }
    }
}
