/*
 * Handles clicks on the Instagram preference: when the stored enable flag is set it asks to
 * confirm logout, otherwise it starts authorization at once without a confirmation dialog.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

class InstagramClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	InstagramClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.instagramPref){
			// The flag comes from the default shared preferences, the same store whose changes
			// SettingsFragment watches to refresh this preference's title.
			if(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("pref_enable_instagram", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.instagramPref.getContext());
				builder.setTitle(R.string.ask_for_instagram_logout_title);
				builder.setMessage(R.string.ask_for_instagram_logout);
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.yes, new InstagramLogoutListener(this));
				final Dialog dialog = builder.create();
				dialog.show();
			} else {
				InstagramHelper.startAuthorization(fragment.getActivity());
			}
		}
		return true;
	}
	
}
