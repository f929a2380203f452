package com.gmail.ek9852.photoalbum.lite;

import android.view.View;

/**
 * Cancels the ordering chooser.
 */
class CancelClickListener implements View.OnClickListener {
    /**
     * The chooser whose result is set and which is closed on click.
     */
    final SmbAlbumOrderingChooser chooser;

    CancelClickListener(SmbAlbumOrderingChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public void onClick(View paramAnonymousView) {
        // 0 equals Activity.RESULT_CANCELED, so the caller sees a cancellation.
        this.chooser.setResult(0);
        this.chooser.finish();
    }
}
