/*
 * Reloads the UPnP picker's browse fragment on every broadcast it gets, without looking at the
 * intent.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A change of network restarts the picker's browse.
 */
class NetworkStateReceiver extends BroadcastReceiver {
	final UPnPPicker picker;

	NetworkStateReceiver(UPnPPicker picker) {
		this.picker = picker;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Does nothing until the picker has a browse fragment.
		if (picker.browseFragment != null) {
			picker.browseFragment.reload();
		}
	}
}
