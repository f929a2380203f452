/*
 * Opens the system screen where daydreams are configured when the daydream preference is clicked.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;

class DaydreamClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	DaydreamClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.daydreamPref){
			Intent intent = null;
			// Up to API 17 the display settings screen is opened; later releases get the dedicated
			// dream settings action.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
				intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
			} else {
				intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
			}
			if(intent != null)
				fragment.startActivity(intent);
		}
		return true;
	}
}
