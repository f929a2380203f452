/*
 * Lists the device's image and video folders, one row per bucket, and lets the user tick any
 * number of them. queryAlbums starts an asynchronous MediaStore query through queryHandler. Row
 * clicks add or remove bucket ids in selectedBuckets. OK returns those ids as the "album" string
 * array. The list position, focus and selection are saved with the instance state and read back in
 * onCreate. onStop drops the cursor and onRestart queries again.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlbumPicker extends ListActivity implements View.OnClickListener
{
    /**
     * count(*) works only together with the grouping in queryAlbums, which turns each result row
     * into one bucket with its file count.
     */
    static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        MediaStore.Images.ImageColumns.DATA,
        "count(*) as count"
    };
    
    /**
     * Holds bucket id strings, so a bucket ticked twice is stored once.
     */
    Set selectedBuckets = new HashSet<>();
    
    Parcelable listState = null;

	Cursor cursor;
	
	AlbumListAdapter adapter;
	String sortOrder;
	
	AlbumQueryHandler queryHandler;
	boolean listFocused;
	
	View progressContainer;
	View listContainer;
	View okayButton;
	View cancelButton;
	
	boolean listShown;

	Cursor queryAlbums(boolean sync, String constraint)
	{
		// Cancels any pending query with token 42 before a new one starts, so an older result does
		// not arrive after a newer request.
		queryHandler.cancelOperation(42);

		StringBuilder b = new StringBuilder();
		// The selection ends with ") group by (bucket_id", so it forms valid SQL only if the
		// provider wraps the selection in parentheses; the result is images or videos grouped by
		// bucket.
		b.append(FileColumns.MEDIA_TYPE + " = " + FileColumns.MEDIA_TYPE_IMAGE);
		b.append(" or ");
		b.append(FileColumns.MEDIA_TYPE + " = " + FileColumns.MEDIA_TYPE_VIDEO);
		b.append(" ) group by (");
		b.append(ImageColumns.BUCKET_ID);
		
		Uri uri = Files.getContentUri("external");
		if(!TextUtils.isEmpty(constraint)) uri = uri.buildUpon().appendQueryParameter("filter", Uri.encode(constraint)).build();

		// With sync the cursor is returned directly, or null if the provider throws
		// UnsupportedOperationException. Otherwise the adapter is marked as loading, the query
		// goes to queryHandler, and null is returned.
		if(sync)
		{
			try { return getContentResolver().query(uri, PROJECTION, b.toString(), null, sortOrder); }
			catch(UnsupportedOperationException e) {}
		}
		else
		{
			adapter.setLoading(true);
			setProgressBarIndeterminateVisibility(true);

			//get distinct bucket filter.
			queryHandler.startQuery(42, null, uri, PROJECTION, b.toString(), null, sortOrder);
		}
		
		return null;
	}
	
	void showList()
	{
		// listShown makes the fade from progress view to list run only once.
		if(!listShown)
		{
			listShown = true;
			
			progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			progressContainer.setVisibility(View.GONE);
			listContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			listContainer.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		final Intent intent;
		switch(v.getId()) {
		case R.id.okayButton:
			intent = new Intent();
			// OK does nothing while no bucket is ticked, and the picker stays open.
			if(!selectedBuckets.isEmpty()) {
				intent.putExtra("album", (String[])selectedBuckets.toArray(new String[0]));
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.cancelButton:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The query handler restores the list once the albums are loaded again.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			listFocused = savedInstanceState.getBoolean("focused");
			// onSaveInstanceState always writes "album", so a bundle saved by this activity has
			// the array.
			Collections.addAll(selectedBuckets, savedInstanceState.getStringArray("album"));
		}

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.album_picker);

		sortOrder = "bucket_display_name";
		
		ListView list = getListView();
		list.setItemsCanFocus(false);
		
		adapter = new AlbumListAdapter(this, this, list, R.layout.album_picker_item, new String[]{}, new int[]{}, 0);
		setListAdapter(adapter);
		list.setTextFilterEnabled(true);
		// The list's own state saving is off; its state is saved by hand under "liststate"
		// instead.
		list.setSaveEnabled(false);
		
		queryHandler = new AlbumQueryHandler(this, this);
		
		progressContainer = findViewById(R.id.progressContainer);
		listContainer = findViewById(R.id.listContainer);
		
		okayButton = findViewById(R.id.okayButton);
		okayButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		queryAlbums(false, null);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor c = AlbumPicker.this.cursor;
		c.moveToPosition(position);
		CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox);
		// The checkbox's current state decides the action: a ticked row's bucket is removed and an
		// unticked one added. The box is then flipped so the view and the set agree.
		boolean selected = cb.isChecked();
		int idxBucket = c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
		String bucket = c.getString(idxBucket);
		if(selected)
			selectedBuckets.remove(bucket);
		else
			selectedBuckets.add(bucket);
		cb.setChecked(!selected);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		// The query runs again because onStop cleared the adapter's cursor.
		queryAlbums(false, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("liststate", getListView().onSaveInstanceState());
		outState.putBoolean("focused", getListView().hasFocus());
		outState.putStringArray("album", (String[])selectedBuckets.toArray(new String[0]));
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		adapter.setLoading(true);
		// Leaves the adapter with no cursor while the activity is stopped; the adapter is marked
		// as loading first.
		adapter.changeCursor(null);
	}
}
