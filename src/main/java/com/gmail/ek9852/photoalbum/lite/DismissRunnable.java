/*
 * Dismisses the dialog when run, but only if it is showing.
 */
package com.gmail.ek9852.photoalbum.lite;

class DismissRunnable implements Runnable {
	final BrightnessDialog dialog;
	DismissRunnable(BrightnessDialog dialog) {
		this.dialog=dialog;
	}

	public void run() {
		if (dialog.isShowing())
			dialog.dismiss();
	}
}
