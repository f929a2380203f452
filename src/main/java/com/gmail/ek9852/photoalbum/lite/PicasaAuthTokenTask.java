/*
 * Exchanges an authorization code for Picasa credentials away from the main thread and returns
 * them to the settings screen. doInBackground runs fetchAuthToken, and onPostExecute passes its
 * result, null after any exception, through deliverToken to the settings.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;
import android.util.Log;

class PicasaAuthTokenTask extends AsyncTask<String, Void, PicasaCredentials> {
    private PhotoAlbumSettings settings;

    PicasaAuthTokenTask(PhotoAlbumSettings settings) {
        this.settings = settings;
    }

    @Override
    protected PicasaCredentials doInBackground(String... params) {
        return fetchAuthToken(params);
    }

    protected PicasaCredentials fetchAuthToken(String... params) {
        // Only params[0] is read; an empty array throws here, outside the try, on the background
        // thread.
        String code = params[0];
        PicasaCredentials result;
        try {
            result = AccountAddHelper.requestCredentials(code);
        } catch (Exception e) {
            Log.e("GetPicasaAuthTokenTask", String.valueOf(e.getMessage()));
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(PicasaCredentials result) {
        deliverToken(result);
    }

    protected void deliverToken(PicasaCredentials result) {
        // With a null settings the credentials are dropped without notice.
        if (settings != null) {
            settings.onPicasaAuthResult(result);
        }
    }
}
