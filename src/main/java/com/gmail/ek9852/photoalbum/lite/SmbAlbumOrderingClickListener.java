/*
 * When the fragment's smbOrderingPref is clicked, starts SmbAlbumOrderingChooser for a result with
 * request code 8, which the fragment's result handling must match; every click counts as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class SmbAlbumOrderingClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	SmbAlbumOrderingClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.smbOrderingPref) {
			Intent intent = new Intent(settingsFragment.getActivity(),
					SmbAlbumOrderingChooser.class);
			settingsFragment.startActivityForResult(intent, 8);
		}
		return true;
	}
}
