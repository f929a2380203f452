/*
 * Holds one loaded item, filled by a PhotoSource; MasterRenderer logs its uri, size and kind.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One item from a PhotoSource: its still (a photo, or a video's thumbnail) and, for a video, the
 * URI to play.
 */
class PhotoItem {
	Bitmap bitmap;
	/** True when the item is a video. */
	boolean isVideo;
	Uri uri;
	int width;
	int height;
}
