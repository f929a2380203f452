/*
 * When the clicked preference is the fragment's scenesPref, starts ScenesPicker for a result under
 * request code 10; every click is reported as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class ScenesPickerClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	ScenesPickerClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.scenesPref) {
			Intent intent = new Intent(settingsFragment.getActivity(),
					ScenesPicker.class);
			settingsFragment.startActivityForResult(intent, 10);
		}
		return true;
	}
}
