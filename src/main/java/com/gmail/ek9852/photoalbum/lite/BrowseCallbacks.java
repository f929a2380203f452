/*
 * Receives devices, browse results, errors, loading and clear requests from UpnpBrowseFragment and
 * its tasks; the hosting activity implements it.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.util.ArrayList;

interface BrowseCallbacks {
	public void addDevice(DeviceItem device);
	
	public void showError(String message);
	
	public void showEntries(ArrayList entries);
	
	public void showLoading();
	
	public void clear();
}
