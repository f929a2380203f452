package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

/**
 * Confirms Flickr logout. Passing null to saveFlickrAuth is how logout is done here.
 */
class FlickrLogoutListener implements DialogInterface.OnClickListener {
	private final FlickrClickListener flickrClickListener;
	FlickrLogoutListener(FlickrClickListener flickrClickListener){
		this.flickrClickListener = flickrClickListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((PhotoAlbumSettings)flickrClickListener.fragment.getActivity()).saveFlickrAuth(null);
		flickrClickListener.fragment.updatePhotoSourceSummary();
		flickrClickListener.fragment.updateFlickrStatus();
	}			
}
