/*
 * Finishes the slideshow activity when the device is unplugged from power.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the screen-saver run when the power is unplugged.
 */
class PowerDisconnectReceiver extends BroadcastReceiver {
	final PhotoAlbumGLSurfaceViewActivity activity;

	PowerDisconnectReceiver(PhotoAlbumGLSurfaceViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action delivered to this receiver is ignored.
		if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			activity.finish();
		}
	}
}
