package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class PhotoSourceCancelListener implements View.OnClickListener {
	final PhotoSourceChooser chooser;
	PhotoSourceCancelListener(PhotoSourceChooser chooser) {
		this.chooser = chooser;
	}
	@Override
	public void onClick(View v) {
		// The result is set before finish so the caller receives a cancel.
		chooser.setResult(Activity.RESULT_CANCELED);
		chooser.finish();
	}
}
