/*
 * Application subclass that only runs the default start-up.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Application;

public class PhotoAlbumApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
