/*
 * Starts SceneToScenePicker for a result with request code 11 when the fragment's sceneToScenePref
 * is clicked; it returns true for any preference, so every click counts as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class SceneToScenePickerClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	SceneToScenePickerClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.sceneToScenePref) {
			Intent intent = new Intent(settingsFragment.getActivity(),
					SceneToScenePicker.class);
			settingsFragment.startActivityForResult(intent, 11);
		}
		return true;
	}
}
