/*
 * When the fragment's localAlbumOrderingPref is clicked, starts AlbumOrderingChooser for a result
 * under request code 5, which the fragment's result handling must match; every click is reported
 * as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class AlbumOrderingClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	AlbumOrderingClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.localAlbumOrderingPref) {
			Intent intent = new Intent(settingsFragment.getActivity(),
					AlbumOrderingChooser.class);
			settingsFragment.startActivityForResult(intent, 5);
		}
		return true;
	}
}
