/*
 * Feeds the playlist picker's list from a playlist cursor, with a radio button marking the
 * selected playlist and alphabet fast-scroll sections. changeCursor mirrors each new cursor into
 * picker.cursor, looks up the id and name columns that bindView reads, and builds or rebinds the
 * AlphabetIndexer before asking the picker to show the list. newView attaches a PlaylistItemHolder
 * so bindView can fill rows without repeated view lookups.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class PlaylistPickerAdapter extends SimpleCursorAdapter implements SectionIndexer {

    final ListView listView;
    private AlphabetIndexer indexer;
    private final StringBuilder buffer = new StringBuilder();
    private int nameColumn;
    private int idColumn;
    /**
     * While true, isEmpty reports false so the list does not look empty before a query result
     * arrives.
     */
    private boolean loading = true;

    final MusicPlaylistPicker picker;

    PlaylistPickerAdapter(MusicPlaylistPicker picker, Context context, ListView listView,
            int layout, String[] from, int[] to, int flags) {
        // Starts with no cursor; the column indexes stay 0 until changeCursor receives a non-null
        // one.
        super(context, layout, null, from, to, flags);
        this.picker = picker;
        this.listView = listView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * @see android.widget.CursorAdapter#bindView
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PlaylistItemHolder holder = (PlaylistItemHolder) view.getTag();

        // Copies the name into the row's reusable char buffer rather than creating a String on
        // every bind.
        cursor.copyStringToBuffer(nameColumn, holder.nameBuffer);
        holder.title.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);

        final long audioId = cursor.getLong(idColumn);
        // Only the row whose id equals picker.selectedId shows as checked.
        holder.radio.setChecked(audioId == picker.selectedId);
    }

    /**
     * @see android.widget.CursorAdapter#changeCursor
     */
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        picker.cursor = cursor;
        // A null cursor keeps the old column indexes and indexer, but showList still runs.
        if (cursor != null) {
            this.idColumn = cursor.getColumnIndex(Audio.Playlists._ID);
            nameColumn = cursor.getColumnIndex(Audio.Playlists.NAME);
            if (indexer == null) {
                indexer = new AlphabetIndexer(cursor,
                        nameColumn, picker.getResources().getString(R.string.fast_scroll_alphabet));
            } else {
                indexer.setCursor(cursor);
            }
        }
        picker.showList();
    }

    public int getPositionForSection(int section) {
        Cursor cursor = getCursor();
        // Without a cursor every section maps to position 0.
        if (cursor == null) {
            return 0;
        }
        return indexer.getPositionForSection(section);
    }

    /**
     * Every position maps to section 0.
     */
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Null until the first non-null cursor creates the indexer.
     */
    public Object[] getSections() {
        return indexer != null ? indexer.getSections() : null;
    }

    @Override
    public boolean isEmpty () {
        if (loading) {
            return false;
        } else {
            return super.isEmpty();
        }
    }

    /**
     * @see android.widget.CursorAdapter#newView
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);
        final PlaylistItemHolder holder = new PlaylistItemHolder(this);
        holder.title = ((TextView) view.findViewById(R.id.line1));
        holder.radio = ((RadioButton) view.findViewById(R.id.radio));
        holder.nameBuffer = new CharArrayBuffer(100);
        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Filtering re-queries playlists on the adapter's worker thread, passing the constraint
        // text to the picker.
        return picker.queryPlaylists(true, constraint.toString());
    }
}
