/*
 * Starts AlbumTypeChooser for a result with request code 3 when the clicked preference is the
 * fragment's localAlbumPref; it returns true for any preference, so every click counts as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class AlbumTypeClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	AlbumTypeClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.localAlbumPref) {
			Intent intent = new Intent(settingsFragment.getActivity(),
					AlbumTypeChooser.class);
			settingsFragment.startActivityForResult(intent, 3);
		}
		return true;
	}
}
