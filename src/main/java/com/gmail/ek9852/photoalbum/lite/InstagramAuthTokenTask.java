/*
 * Exchanges an authorization code for an Instagram user away from the main thread and hands the
 * outcome to the settings screen. doInBackground runs fetchAuthToken, and onPostExecute passes its
 * result, null after any exception, through deliverToken to the settings.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;
import android.util.Log;

class InstagramAuthTokenTask extends AsyncTask<String, Void, InstagramUser> {
    private PhotoAlbumSettings settings;

    InstagramAuthTokenTask(PhotoAlbumSettings settings) {
        this.settings = settings;
    }

    @Override
    protected InstagramUser doInBackground(String... params) {
        return fetchAuthToken(params);
    }

    protected InstagramUser fetchAuthToken(String... params) {
        // Only params[0] is read; an empty array throws here, outside the try, on the background
        // thread.
        String code = params[0];
        InstagramUser result;
        try {
            result = InstagramHelper.requestAccessToken(code);
        } catch (Exception e) {
            Log.e("GetInstagramAuthTokenTask", String.valueOf(e.getMessage()));
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(InstagramUser result) {
        deliverToken(result);
    }

    protected void deliverToken(InstagramUser result) {
        // With a null settings the result is dropped without notice.
        if (settings != null) {
            settings.onInstagramAuthResult(result);
        }
    }
}
