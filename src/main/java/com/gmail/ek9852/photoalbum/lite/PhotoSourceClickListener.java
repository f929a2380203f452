/*
 * Opens PhotoSourceChooser for result with request code 1; on RESULT_OK
 * SettingsFragment.onActivityResult rereads the stored source and updates the photo source
 * summary.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class PhotoSourceClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	PhotoSourceClickListener(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.photoSourcePref){
			final Intent intent = new Intent(fragment.getActivity(),
					PhotoSourceChooser.class);
			fragment.startActivityForResult(intent, 1);
		}
		return true;
	}
}
