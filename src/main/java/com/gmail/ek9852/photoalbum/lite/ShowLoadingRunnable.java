/*
 * Shows a short searching toast and keeps it in the picker's toast field.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.widget.Toast;

/**
 * Tells the user that a device is being browsed.
 */
class ShowLoadingRunnable implements Runnable {
	final UPnPPicker picker;

	ShowLoadingRunnable(UPnPPicker picker) {
		this.picker = picker;
	}

	@Override
	public void run() {
		// Cancels the previous toast first, so repeated browses replace it rather than queue
		// behind it.
		if (picker.toast != null) picker.toast.cancel();
		picker.toast = Toast.makeText(picker, R.string.info_searching, Toast.LENGTH_SHORT);
		picker.toast.show();
	}
}
