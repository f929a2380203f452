/*
 * When the dismissed dialog is the activity's current presentation, clears that reference and
 * refreshes the photo album view.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;
import android.util.Log;

class PresentationDismissListener implements DialogInterface.OnDismissListener {
    final PhotoAlbumGLSurfaceViewActivity activity;

    PresentationDismissListener(PhotoAlbumGLSurfaceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissal of any other dialog leaves the activity untouched.
        if (dialog == activity.presentation) {
            Log.i("PhotoAlbumGLSurfaceViewActivity", "Presentation was dismissed.");
            // Cleared before the callback so updatePhotoAlbumView sees no presentation.
            activity.presentation = null;
            activity.updatePhotoAlbumView();
        }
    }
}
