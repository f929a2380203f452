package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class CancelClickListener4 implements View.OnClickListener {
	final AlbumTypeChooser chooser;
	CancelClickListener4(AlbumTypeChooser chooser) {
		this.chooser = chooser;
	}
    @Override
    public void onClick(View v) {
        // Reports cancellation to the caller before closing the chooser.
        chooser.setResult(Activity.RESULT_CANCELED);
        chooser.finish();
    }
}
