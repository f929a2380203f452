package com.gmail.ek9852.photoalbum.lite;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

/**
 * Receives the asynchronous playlist query result and hands it to the picker's adapter.
 */
final class PlaylistQueryHandler extends AsyncQueryHandler {

    final MusicPlaylistPicker picker;

    public PlaylistQueryHandler(MusicPlaylistPicker picker, Context context) {
        super(context.getContentResolver());
        this.picker = picker;
    }

    /**
     * @see android.content.AsyncQueryHandler#onQueryComplete
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // When the picker is finishing, no adapter takes the cursor, so it is closed here.
        if (!picker.isFinishing()) {
            // Loading is cleared before the cursor changes so that an empty result shows the empty
            // view.
            picker.adapter.setLoading(false);
            picker.adapter.changeCursor(cursor);
            picker.setProgressBarIndeterminateVisibility(false);
            // Now that the cursor is populated again, it's possible to restore the list state
            if (picker.listState != null) {
                picker.getListView().onRestoreInstanceState(picker.listState);
                // Focus is requested only when listFocused was set. Both fields are then reset so the
                // saved state is restored once.
                if (picker.listFocused) {
                    picker.getListView().requestFocus();
                }
                picker.listFocused = false;
                picker.listState = null;
            }
        } else {
            cursor.close();
        }
    }
}
