/*
 * Starts the slideshow activity in screen mode and ends the dream at once.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Intent;
import android.service.dreams.DreamService;

/**
 * The app's daydream, chosen in the system's daydream settings: it starts the slideshow in
 * screen-saver mode, which any touch, key or unplugging ends.
 */
public class PhotoAlbumDream extends DreamService {
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		Intent intent = new Intent(this, PhotoAlbumGLSurfaceViewActivity.class);
		// A service has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("screen_mode", true);
		startActivity(intent);
		finish();
	}
}
