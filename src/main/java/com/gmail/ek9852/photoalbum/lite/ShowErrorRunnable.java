/*
 * Shows the message as a short toast over the picker; it creates UI, so it must run on the
 * picker's UI thread.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.widget.Toast;

/**
 * Shows a browse error.
 */
class ShowErrorRunnable implements Runnable {
	final UPnPPicker picker;
	final String message;

	ShowErrorRunnable(UPnPPicker picker, String message) {
		this.picker = picker;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(picker, message, Toast.LENGTH_SHORT).show();
	}
}
