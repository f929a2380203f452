/*
 * Runs on confirmed Picasa logout: clears the stored Picasa settings via the hosting
 * PhotoAlbumSettings activity, then refreshes the photo source summary and the Picasa preference
 * title.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

class PicasaLogoutListener implements DialogInterface.OnClickListener {
	private final PicasaClickListener picasaClickListener;
	PicasaLogoutListener(PicasaClickListener picasaClickListener){
		this.picasaClickListener = picasaClickListener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((PhotoAlbumSettings)picasaClickListener.fragment.getActivity()).clearPicasaPrefs();
		picasaClickListener.fragment.updatePhotoSourceSummary();
		picasaClickListener.fragment.updatePicasaStatus();
	}			
}
