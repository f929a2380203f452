/*
 * Runs the fragment's current SSDP discovery off the UI thread and passes the fragment as the
 * listener for devices it finds.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;

class DiscoverTask extends AsyncTask<Void, Void, Void>{
	final UpnpBrowseFragment owner;
	
	DiscoverTask(UpnpBrowseFragment owner) {
		this.owner = owner;
	}
	
    @Override
    protected Void doInBackground(Void... params) {
        owner.discovery.discover(owner);
        return null;
    }
}
