/*
 * Empties the picker's deviceAdapter and sets it as the list adapter again, so the list shows no
 * devices until new ones are added.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Empties the device list and shows it again, before a new discovery.
 */
class ClearRunnable implements Runnable {
	final UPnPPicker picker;

	ClearRunnable(UPnPPicker picker) {
		this.picker = picker;
	}

	@Override
	public void run() {
		picker.deviceAdapter.clear();
		picker.setListAdapter(picker.deviceAdapter);
	}
}
