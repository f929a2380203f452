package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class AlbumTypeCancelListener implements View.OnClickListener {
	final AlbumTypeChooser chooser;
	AlbumTypeCancelListener(AlbumTypeChooser chooser) {
		this.chooser = chooser;
	}
    @Override
    public void onClick(View v) {
        // Reports cancellation to the caller before closing the chooser.
        chooser.setResult(Activity.RESULT_CANCELED);
        chooser.finish();
    }
}
