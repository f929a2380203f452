/*
 * Handles clicks on the Flickr preference by asking the user to confirm either signing out or
 * signing in, chosen by the stored Flickr enable flag.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

class FlickrClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	FlickrClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.flickrPref){
			// A true flag means an account is linked, so the dialog offers logout via
			// FlickrLogoutListener; otherwise it offers sign-in via FlickrAuthListener.
			if(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("pref_enable_flickr", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.flickrPref.getContext());
				builder.setTitle(R.string.ask_for_flickr_logout_title);
				builder.setMessage(R.string.ask_for_flickr_logout);
				// A null negative listener just dismisses the dialog with no change.
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.yes, new FlickrLogoutListener(this));
				final Dialog dialog = builder.create();
				dialog.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.flickrPref.getContext());
				builder.setTitle(R.string.ask_for_flickr_auth_title);
				builder.setMessage(R.string.ask_for_flickr_auth);
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.yes, new FlickrAuthListener(this));
				final Dialog dialog = builder.create();
				dialog.show();				
			}
		}
		// Returning true marks the click as handled, also for preferences other than flickrPref.
		return true;
	}		

}
