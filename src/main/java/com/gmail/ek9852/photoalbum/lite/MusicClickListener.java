/*
 * Opens MusicTypeChooser for result with request code 2, which SettingsFragment.onActivityResult
 * answers on RESULT_OK by rereading the background music type summary.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class MusicClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	MusicClickListener(SettingsFragment f){
		fragment = f;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.backgroundMusicPref){
			final Intent intent = new Intent(fragment.getActivity(),
					MusicTypeChooser.class);
			fragment.startActivityForResult(intent, 2);
		}
		return true;
	}
}
