/*
 * hasMore reads the token, secret and user id from preferences and runs a single search that
 * returns only the first page, at most 500 photos. nextPhoto walks that list, downloading each
 * photo's large URL and scaling it with ExifBitmapDecoder until one decodes. open does nothing.
 * close drops the list, and after that nextPhoto returns null until hasMore searches again.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import com.googlecode.flickrjandroid.Flickr;
import com.googlecode.flickrjandroid.photos.Photo;
import com.googlecode.flickrjandroid.photos.SearchParameters;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in Flickr user's photos, through flickrj-android with the user's token and secret:
 * hasMore searches them in the order "pref_flickralbum_ordering" asks (0 latest upload first, 1
 * oldest upload first, 2 random), and nextPhoto fetches each at its large size.
 */
class FlickrPhotoSource implements PhotoSource {
	private static final String TAG = "FlickrPhotoSource";
	/** The most photos one search brings. */
	private static final int PER_PAGE = 500;

	private final Context context;
	private final ExifBitmapDecoder decoder = new ExifBitmapDecoder();
	private List<Photo> photos;
	private int index;

	FlickrPhotoSource(Context context) {
		this.context = context;
	}

	@Override
	public void open() {
	}

	@Override
	public boolean hasMore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("pref_flickr_token", "");
		String secret = prefs.getString("pref_flickr_secret", "");
		String userId = prefs.getString("pref_flickr_userid", "");
		// Without a token or user id the source ends without any network call.
		if (token == null || token.isEmpty() || secret == null || userId == null || userId.isEmpty()) {
			return false;
		}
		int ordering;
		try {
			// An ordering that is not a number falls back to 0, latest upload first.
			ordering = Integer.parseInt(prefs.getString("pref_flickralbum_ordering", "0"));
		} catch (NumberFormatException e) {
			ordering = 0;
		}
		try {
			Flickr flickr = FlickrService.getInstance().createFlickr(token, secret);
			SearchParameters search = new SearchParameters();
			search.setUserId(userId);
			// Ordering 2 also searches newest first and is shuffled afterwards, so the random
			// order covers only the newest 500 photos.
			search.setSort(ordering == 1 ? SearchParameters.DATE_POSTED_ASC : SearchParameters.DATE_POSTED_DESC);
			// Asks the search to include each photo's large-size URL, which nextPhoto downloads.
			search.setExtras(Collections.singleton("url_l"));
			// The result is copied into an ArrayList that this class owns, which
			// Collections.shuffle can reorder.
			photos = new ArrayList<Photo>(flickr.getPhotosInterface().search(search, PER_PAGE, 1));
		} catch (Exception e) {
			Log.e(TAG, "cannot search the user's photos: " + e);
			// The list is cleared on failure, so nextPhoto returns null instead of walking old
			// results.
			photos = null;
			return false;
		}
		if (ordering == 2) {
			Collections.shuffle(photos);
		}
		// Each successful search starts again from the first photo.
		index = 0;
		return !photos.isEmpty();
	}

	@Override
	public PhotoItem nextPhoto(int maxWidth, int maxHeight) {
		// Skips photos that fail to download or decode. index has already moved past each one, so
		// a failed photo is not retried until the next search.
		while (photos != null && index < photos.size()) {
			Photo photo = photos.get(index++);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(photo.getLargeUrl()).openConnection();
				connection.setConnectTimeout(3000);
				connection.setReadTimeout(5000);
				InputStream in = new BufferedInputStream(connection.getInputStream(), 16384);
				Bitmap bitmap = decoder.decodeFromStreamScaled(in, maxWidth, maxHeight);
				in.close();
				if (bitmap != null) {
					PhotoItem item = new PhotoItem();
					item.bitmap = bitmap;
					// The size recorded is the decoded, scaled bitmap's size, which BaseRenderer
					// uses for its width and height scales.
					item.width = bitmap.getWidth();
					item.height = bitmap.getHeight();
					return item;
				}
			} catch (Exception e) {
				Log.e(TAG, "cannot load " + photo.getLargeUrl() + ": " + e);
			} finally {
				if (connection != null) connection.disconnect();
			}
		}
		return null;
	}

	@Override
	public void close() {
		photos = null;
	}
}
