/*
 * Runs off the UI thread to save a brightness fraction to the default shared preferences under
 * "pref_brightness", using the dialog's context to reach them.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SaveBrightnessRunnable implements Runnable {
	final float brightness;
	final BrightnessDialog dialog;
	SaveBrightnessRunnable (BrightnessDialog dialog, float brightness) {
		this.dialog=dialog;
		this.brightness=brightness;
	}

	public void run() {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(dialog.context).edit();
		editor.putFloat("pref_brightness", brightness);
		editor.commit();
	}
}
