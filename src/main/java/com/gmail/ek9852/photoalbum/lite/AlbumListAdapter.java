/*
 * Binds each row of a MediaStore image-bucket cursor (album name, folder path, image count, bucket
 * id) into a list row whose checkbox mirrors the picker's selected buckets, and supplies alphabet
 * sections for fast scrolling. changeCursor is the hub: it swaps the cursor, shares it with the
 * picker through picker.cursor, re-reads column indices, creates or rebinds the AlphabetIndexer,
 * then asks the picker to show the list. newView builds an AlbumViewHolder with reusable text
 * buffers once per row view, and bindView refills it on every recycle. Text filtering re-runs the
 * picker's album query off the UI thread.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class AlbumListAdapter extends SimpleCursorAdapter implements
        SectionIndexer {
    final AlbumPicker picker;
    final ListView listView;
    /**
     * Column indices are only valid for the cursor last passed to changeCursor and are refreshed
     * there on each non-null swap.
     */
    private int bucketIdColumn;
    private int bucketNameColumn;
    private int countColumn;
    private int dataColumn;
    private AlphabetIndexer indexer;
    private final StringBuilder textBuffer = new StringBuilder();

	AlbumListAdapter(AlbumPicker picker, Context context, ListView listView,
            int layout, String[] from, int[] to, int flags) {
        super(context, layout, null, from, to, flags);
        this.picker = picker;
        this.listView = listView;
    }

    /**
     * Starts true so isEmpty reports false before the first query result arrives, which keeps the
     * empty view hidden while loading.
     */
    private boolean loading = true;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) view.getTag();
        // Copying into the holder's CharArrayBuffer reuses its array instead of creating a String
        // per bind.
        cursor.copyStringToBuffer(bucketNameColumn, viewHolder.nameBuffer);
        viewHolder.titleView.setText(viewHolder.nameBuffer.data, 0,
    			viewHolder.nameBuffer.sizeCopied);
        // The path line shows the sample file's parent directory, e.g. "/sdcard/DCIM/a.jpg" gives
        // "/sdcard/DCIM"; with a null value, no slash, or a slash only at index 0, pathView is
        // left as it was.
        String sample = cursor.getString(dataColumn);
        if(sample != null ) {
        	int lastIdx = sample.lastIndexOf('/');
        	if (lastIdx > 0) {
	        	// The path buffer only grows, sized exactly to the needed length, so later shorter
	        	// paths reuse it.
	        	if(viewHolder.pathBuffer.length < lastIdx)
	        		viewHolder.pathBuffer = new char[lastIdx];
	        	sample.getChars(0, lastIdx , viewHolder.pathBuffer, 0);
	        	viewHolder.pathView.setText(viewHolder.pathBuffer, 0, lastIdx);
        	}
        }
        
        int count = cursor.getInt(countColumn);
        viewHolder.countView.setText(Integer.toString(count));
        String bucketID = cursor.getString(bucketIdColumn);
        // The checkbox state comes from the bucket id's membership in the picker's selection set,
        // so rows stay correct after recycling.
        viewHolder.checkBox.setChecked(picker.selectedBuckets.contains(bucketID));
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // The picker reads this shared field, so it also becomes null when a null cursor is
        // passed.
        picker.cursor = cursor;
        if (cursor != null) {
            bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);        
            bucketNameColumn = cursor.getColumnIndex(
	            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            dataColumn = cursor.getColumnIndex(
                    MediaStore.MediaColumns.DATA);
            countColumn = cursor.getColumnIndex("count");
            // The indexer is created once, on the first non-null cursor, and later cursors are
            // just rebound to it.
            if (indexer == null) {
                indexer = new AlphabetIndexer(
                        cursor, bucketNameColumn,picker.getResources().getString(
                                R.string.fast_scroll_alphabet));
            } else {
                indexer.setCursor(cursor);
            }
        }
        picker.showList();
    }

    public int getPositionForSection(int sectionIndex) {
        // Returns 0 when no cursor is set; otherwise the indexer, created with the first cursor,
        // maps the section to a row.
        return getCursor() == null ? 0 : indexer.getPositionForSection(sectionIndex);
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    public Object[] getSections() {
        return indexer != null ? indexer.getSections() : null;
    }

    @Override
    public boolean isEmpty() {
        // While loading, the list is never treated as empty, whatever the cursor holds.
        return loading ? false : super.isEmpty();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);
        AlbumViewHolder viewHolder = new AlbumViewHolder(this);
        viewHolder.titleView = (TextView) v.findViewById(R.id.line1);
        viewHolder.pathView = (TextView) v.findViewById(R.id.line2);
        viewHolder.countView = (TextView) v.findViewById(R.id.count);
        viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
        // Initial capacities: 100 chars for the name and 200 for the path; bindView enlarges the
        // path array when needed.
        viewHolder.nameBuffer = new CharArrayBuffer(100);
        viewHolder.pathBuffer = new char[200];
        v.setTag(viewHolder);
        return v;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // The filter text goes to the picker's query along with a true flag, and the resulting
        // cursor replaces the adapter's.
        return picker.queryAlbums(true, constraint.toString());
    }
}
