/*
 * Opens UPnPAlbumOrderingChooser for result with request code 9, after which
 * SettingsFragment.onActivityResult refreshes the UPnP ordering summary on RESULT_OK.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class UpnpOrderingClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	UpnpOrderingClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.upnpOrderingPref){
			final Intent intent = new Intent(fragment.getActivity(),
					UPnPAlbumOrderingChooser.class);
			fragment.startActivityForResult(intent, 9);
		}
		return true;
	}
}
