/*
 * Carries the content-directory client and container id that one BrowseTask browses for its
 * fragment.
 */
package com.gmail.ek9852.photoalbum.lite;

class BrowseRequest {
	final UpnpBrowseFragment owner;
	UpnpContentDirectoryClient server;
	String containerId;
	
	BrowseRequest(UpnpBrowseFragment owner) {
		this.owner = owner;
	}
}
