package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

class AlbumOrderingCancelListener implements View.OnClickListener
{
  final AlbumOrderingChooser chooser;

  AlbumOrderingCancelListener(AlbumOrderingChooser chooser)
	{
		this.chooser = chooser;
	}
	
	@Override
	public void onClick(View view) {
    // The result is set before finish so the caller receives RESULT_CANCELED.
    chooser.setResult(Activity.RESULT_CANCELED);
    chooser.finish();
	}
}
