package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class ChooserCancelListener implements View.OnClickListener {
    final UPnPAlbumOrderingChooser chooser;
    ChooserCancelListener(final UPnPAlbumOrderingChooser chooser) {
        this.chooser = chooser;
    }
    /* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
    @Override
    public void onClick(View v) {
        // The result must be set before finish() so the caller receives RESULT_CANCELED.
        chooser.setResult(Activity.RESULT_CANCELED);
        chooser.finish();
    }

}
