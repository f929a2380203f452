package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.view.View;

/**
 * Cancel button: it reports RESULT_CANCELED to the caller, then closes the chooser.
 */
class MusicTypeCancelListener implements View.OnClickListener {
    final MusicTypeChooser chooser;
    MusicTypeCancelListener(MusicTypeChooser chooser) {
        this.chooser = chooser;
    }
    @Override public void onClick(View view) {
        chooser.setResult(Activity.RESULT_CANCELED);
        chooser.finish();
    }
}
