/*
 * A ContentEntry holding one chosen resource URL and whether it is video.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.net.URL;

class MediaItem extends ContentEntry {
	public URL resourceUrl;
	public Boolean isVideo;
}
