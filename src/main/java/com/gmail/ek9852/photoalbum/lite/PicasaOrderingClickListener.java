/*
 * Opens PicasaAlbumOrderingChooser for result with request code 7;
 * SettingsFragment.onActivityResult updates the Picasa ordering summary when it returns RESULT_OK.
 * Other preferences are ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class PicasaOrderingClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	PicasaOrderingClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.picasaOrderingPref){
			final Intent intent = new Intent(fragment.getActivity(),
					PicasaAlbumOrderingChooser.class);
			fragment.startActivityForResult(intent, 7);
		}
		return true;
	}
}
