/*
 * MasterRenderer restarts a walk with close then hasMore, then calls nextPhoto until null or a
 * full batch, holding the source's lock.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * A provider of photos and videos. hasMore() (re)starts the walk and tells whether there is
 * anything to show; nextPhoto() gives the next item scaled to fit, or null at the end of the walk.
 * Both block, so they run on a background thread.
 */
interface PhotoSource {
	PhotoItem nextPhoto(int maxWidth, int maxHeight);

	void open();

	boolean hasMore();

	void close();
}
