/*
 * On a click of the fragment's smbPref, builds an SmbDialog on the fragment's activity, stores it
 * in the fragment's smbDialog field and shows it.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.preference.Preference;

class SmbDialogClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment settingsFragment;

	SmbDialogClickListener(SettingsFragment f) {
		settingsFragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		if (p == settingsFragment.smbPref) {
			settingsFragment.smbDialog = new SmbDialog(settingsFragment
					.getActivity(), new SmbDialogConfirmListener(
					SmbDialogClickListener.this));
			settingsFragment.smbDialog.show();
		}
		return true;
	}
}
