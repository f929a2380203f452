/*
 * Opens UPnPPicker for result with request code 4; on RESULT_OK SettingsFragment.onActivityResult
 * refreshes the photo source summary, the same as for code 1.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class UpnpClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	UpnpClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.upnpPref){
			final Intent intent = new Intent(fragment.getActivity(),
					UPnPPicker.class);
			fragment.startActivityForResult(intent, 4);
		}
		return true;
	}
}
