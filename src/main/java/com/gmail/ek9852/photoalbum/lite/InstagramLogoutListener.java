/*
 * Runs on confirmed Instagram logout: clears the stored Instagram settings through the hosting
 * activity, which must be a PhotoAlbumSettings, then refreshes the photo source summary and the
 * Instagram title.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

class InstagramLogoutListener implements DialogInterface.OnClickListener {
	private final InstagramClickListener instagramClickListener;
	InstagramLogoutListener(InstagramClickListener instagramClickListener){
		this.instagramClickListener = instagramClickListener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((PhotoAlbumSettings)instagramClickListener.fragment.getActivity()).clearInstagramPrefs();
		instagramClickListener.fragment.updatePhotoSourceSummary();
		instagramClickListener.fragment.updateInstagramStatus();
	}
}
