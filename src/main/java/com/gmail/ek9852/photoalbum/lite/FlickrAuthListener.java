/*
 * Positive-button handler of the Flickr sign-in confirmation: starts an OAuthTask with the
 * settings activity; which is ignored because only the yes button uses this listener.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

class FlickrAuthListener implements DialogInterface.OnClickListener {
	private final FlickrClickListener flickrClickListener;
	FlickrAuthListener(FlickrClickListener flickrClickListener){
		this.flickrClickListener = flickrClickListener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		OAuthTask task = new OAuthTask(flickrClickListener.fragment.getActivity());
		task.execute();
	}					
}
