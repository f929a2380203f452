/*
 * Browses one container off the UI thread, then turns the returned entries into list rows for the
 * fragment's listener. doInBackground uses only the first request. onPostExecute runs on the UI
 * thread and hands the rows to showEntries.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

class BrowseTask extends AsyncTask<BrowseRequest, Void, List>{
	final UpnpBrowseFragment owner;
	
	BrowseTask(UpnpBrowseFragment owner) {
		this.owner = owner;
	}
	
    @Override
    protected List doInBackground(BrowseRequest... params) {
        UpnpContentDirectoryClient server = params[0].server;
        List result = server.browse(params[0].containerId, 0, 0);
        // A null list with a negative numberReturned is reported as an error; any null list still
        // reaches onPostExecute, which shows it as empty.
        if (result == null && server.numberReturned < 0) {
        	if (owner.listener != null)
        		owner.listener.showError("Error");
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(List result) {
    	if (result == null)
    		result = new ArrayList();
     	// Two passes put every MediaContainer (folder icon) before every MediaItem (file icon) and
     	// keep server order within each group; entries of neither type are dropped.
     	ArrayList items = new ArrayList(); 
     	for (ContentEntry entry : (List<ContentEntry>)result) {
     		if (entry instanceof MediaContainer)
     			items.add(new ListItem(owner.resources, R.drawable.ic_folder, entry));
     	}
     	for (ContentEntry entry : (List<ContentEntry>)result) {
     		if (entry instanceof MediaItem)
     			items.add(new ListItem(owner.resources, R.drawable.ic_file, entry));
     	}
     	if (owner.listener != null)
     		owner.listener.showEntries(items);
    }
}
