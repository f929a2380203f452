/*
 * Opens FlickrAlbumOrderingChooser for result with request code 6; on RESULT_OK
 * SettingsFragment.onActivityResult refreshes the Flickr ordering summary. Clicks on other
 * preferences are ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.preference.Preference;

class FlickrOrderingClickListener implements
		Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	FlickrOrderingClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.flickrOrderingPref){
			final Intent intent = new Intent(fragment.getActivity(),
					FlickrAlbumOrderingChooser.class);
			fragment.startActivityForResult(intent, 6);
		}
		return true;
	}
}
