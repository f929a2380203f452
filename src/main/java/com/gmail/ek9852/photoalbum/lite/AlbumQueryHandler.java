/*
 * Receives the asynchronous album query result. If the picker activity is still alive, it clears
 * the adapter's loading flag, installs the cursor, hides the progress spinner, and restores any
 * saved list state and focus once; if the activity is finishing, it closes the cursor.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

final class AlbumQueryHandler extends AsyncQueryHandler {
	final AlbumPicker picker;
	public AlbumQueryHandler(AlbumPicker picker, Context context) {
		super(context.getContentResolver());
		this.picker = picker;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if(!picker.isFinishing()) {
			picker.adapter.setLoading(false);
			picker.adapter.changeCursor(cursor);
			picker.setProgressBarIndeterminateVisibility(false);

			if(picker.listState != null) {
				picker.getListView().onRestoreInstanceState(picker.listState);
				if(picker.listFocused) {
					picker.getListView().requestFocus();
				}
				// Clearing both fields makes the saved state apply only to the first completed
				// query.
				picker.listFocused = false;
				picker.listState = null;
			} 
		} else {
			// No adapter takes ownership here, so the cursor is closed to release it.
			cursor.close();
		}
	}
}
