/*
 * Supplies images and videos from the device's external media store. hasMore runs a query built
 * from the album-selection and ordering preferences and places the cursor just before a start row.
 * nextPhoto walks forward from there, wrapping at the end, and returns the first row that yields a
 * bitmap. close releases the cursor, after which nextPhoto returns null until hasMore runs again.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Random;
import java.util.Set;

class LocalMediaProvider implements PhotoSource
{
	/**
	 * These column indexes follow the order of PROJECTION.
	 */
	private final int ID_COLUMN = 0;
	private final int MEDIA_TYPE_COLUMN = 1;

	private static final String[] PROJECTION = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE };

	private Cursor cursor;
	private int startPosition;
	private boolean started;
	private Context context;
	private BitmapUtils thumbnailLoader;
    private Random random;

	public LocalMediaProvider(Context c)
	{
		context = c;
		thumbnailLoader = new BitmapUtils(context);
        random = new Random();
	}

	@Override
	public PhotoItem nextPhoto(int maxw, int maxh)
	{
		PhotoItem result = null;
		if (cursor == null)
			return result;

		while (true) {
			// At the last row the walk wraps to the first, so the rows form a ring that starts at
			// startPosition.
			if (!cursor.moveToNext()) {
				cursor.moveToFirst();
			}

			// When the walk comes back to startPosition, the call returns null instead of loading
			// that row. Example: with 3 rows and startPosition 0, the calls give rows 0, 1, 2,
			// then null, then row 1.
			if (started && cursor.getPosition() == startPosition) {
				// full round, give up
				break;
			}
			started = true;

			int id = cursor.getInt(ID_COLUMN);
			int type = cursor.getInt(MEDIA_TYPE_COLUMN);
			Uri uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "/" + id);

			// Any non-image row is handled as a video. The query selects only image and video
			// types, so these are the only two cases.
			if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
				Bitmap bitmap = thumbnailLoader.loadOriented(uri, maxw, maxh);
				if (bitmap != null) {
					result = new PhotoItem();
					result.bitmap = bitmap;
					result.isVideo = false;
					result.uri = uri;
					result.width = bitmap.getWidth();
					result.height = bitmap.getHeight();
					break;
				}
			}
			else {
				Bitmap bitmap = thumbnailLoader.loadVideoThumbnail(uri, maxw, maxh);
				if (bitmap != null) {
					result = new PhotoItem();
					result.bitmap = bitmap;
					result.isVideo = true;
					result.uri = uri;
					result.width = bitmap.getWidth();
					result.height = bitmap.getHeight();
					break;
				}
			}
		}

		return result;

	}

	@Override
	public void open()
	{
	}

	@Override
	public boolean hasMore()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String condition = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
				" or " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")";
		String[] args = null;

		// With "all albums" off (it defaults to on), an absent or empty selection means there is
		// no source. Otherwise one placeholder is added per bucket id, so three ids give BUCKET_ID
		// in (?,?,?).
		if (!prefs.getBoolean("pref_localalbumall", true)) {
			Set<String> selected = prefs.getStringSet("pref_localalbumselected", null);
			if (selected == null || (args = selected.toArray(new String[0])).length == 0) {
				return false;
			}
			condition += " and " + MediaStore.Files.FileColumns.BUCKET_ID + " in (?";
			for (int i = 1; i < args.length; i++) {
				condition += ",?";
			}
			condition += ")";
		}

		// A missing or non-numeric ordering falls back to 0. Any unlisted number reaches the
		// shared default case, which also sorts by newest DATE_TAKEN first.
		int order = 0;
		try {
			order = Integer.parseInt(prefs.getString("pref_localalbum_ordering", "0"));
		}
		catch (NumberFormatException ne) {
		}

		String orderLine = null;
		switch (order) {
		default:
		case 0:
			orderLine = MediaStore.Files.FileColumns.DATE_TAKEN + " DESC";
			break;

		case 1:
			orderLine = MediaStore.Files.FileColumns.DATE_TAKEN + " ASC";
			break;

		// Order 2 keeps the store's own order and starts at a random row instead. Order 3 shuffles
		// in SQL with RANDOM().
		case 2:
			orderLine = null;
			break;

		case 3:
			orderLine = "RANDOM()";
			break;
		}

		cursor = context.getContentResolver().query(
				MediaStore.Files.getContentUri("external"),
				PROJECTION, condition, args,
				orderLine);
		
		if (cursor == null) {
			Log.w("LocalMediaProvider", "cannot open local image database");
			return false;
		}
		
		// An empty result closes the cursor at once, so nextPhoto returns null.
		int count = cursor.getCount();
		if (count == 0) {
			cursor.close();
			cursor = null;
			Log.w("LocalMediaProvider", "count = 0 ?!");
			return false;
		}

		if (order == 2) {
			startPosition = random.nextInt(count);			
		}
		else {
			startPosition = 0;
		}
		
		// Starting one row early lets nextPhoto's first moveToNext land on startPosition. For
		// startPosition 0 this is position -1, before the first row.
		cursor.moveToPosition(startPosition - 1);
		started = false;
		
		return true;
	}

	@Override
	public void close()
	{
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}
