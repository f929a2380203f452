/*
 * Replaces the picker's list with the browse results and sets its adapter again; it touches the
 * list adapter, so it must run on the picker's UI thread.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.util.ArrayList;

/**
 * Shows the entries of the container just browsed.
 */
class ShowEntriesRunnable implements Runnable {
	final UPnPPicker picker;
	final ArrayList entries;

	ShowEntriesRunnable(UPnPPicker picker, ArrayList entries) {
		this.picker = picker;
		this.entries = entries;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		picker.foundAdapter.clear();
		picker.foundAdapter.addAll(entries);
		picker.setListAdapter(picker.foundAdapter);
	}
}
