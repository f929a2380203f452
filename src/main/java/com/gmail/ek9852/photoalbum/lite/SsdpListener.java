/*
 * Called by SsdpClient.discover at most once for each distinct LOCATION.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Told of each device that answers an SSDP search, on the searching thread.
 */
interface SsdpListener {
	void onDeviceFound(SsdpResponse response);
}
