package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

/**
 * On dismiss listener for dialog
 */
class DialogDismissListener implements DialogInterface.OnDismissListener {
    final PhotoAlbumGLSurfaceViewActivity activity;

    /**
     * Constructor
     *
     * @param activity the main activity
     */
    DialogDismissListener(PhotoAlbumGLSurfaceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards every dismissal to the activity without checking which dialog was closed.
        activity.applyBrightness();
    }
}
