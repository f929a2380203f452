package com.gmail.ek9852.photoalbum.lite;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.PlaylistsColumns;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

/**
 * Lists the device's audio playlists and lets the user choose one. queryPlaylists starts an
 * asynchronous MediaStore query through queryHandler. A row click records the playlist's members
 * URI and id. OK returns that URI as the result intent's data. onStop drops the cursor and
 * onRestart queries again.
 */
public class MusicPlaylistPicker extends ListActivity implements View.OnClickListener
{
    static final String[] PROJECTION = new String[] {
        BaseColumns._ID,
        MediaStore.Audio.PlaylistsColumns.NAME
    };

    Parcelable listState = null;

	Cursor cursor;
	
	PlaylistPickerAdapter adapter;
	String sortOrder;
	
	PlaylistQueryHandler queryHandler;
	boolean listFocused;
	
	View progressContainer;
	View listContainer;
	View okayButton;
	View cancelButton;

	Uri selectedUri;
	/**
	 * -1 means no playlist chosen yet; OK checks for this.
	 */
	long selectedId = -1;
	boolean listShown;

	Cursor queryPlaylists(boolean sync, String constraint)
	{
		// Cancels any pending query with token 42 so an older result cannot arrive after this one.
		queryHandler.cancelOperation(42);

		StringBuilder b = new StringBuilder();
		// Leaves out playlists with an empty name.
		b.append(PlaylistsColumns.NAME + " != ''");
		
		Uri uri = Playlists.EXTERNAL_CONTENT_URI;
		if(!TextUtils.isEmpty(constraint)) uri = uri.buildUpon().appendQueryParameter("filter", Uri.encode(constraint)).build();

		// With sync the cursor is returned, or null if the provider throws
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

	void selectPlaylist(Cursor c)
	{
		// Reads _ID from the cursor field at its current row, so the cursor must already be moved
		// to the clicked position.
		int idx = cursor.getColumnIndex(BaseColumns._ID);
		long playlistId = cursor.getLong(idx);
		// The result is the members URI on the "external" volume, for example the one for playlist
		// 7, not the playlist row itself.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		selectedUri = uri;
		selectedId = playlistId;

		ListView listView = getListView();
		// Rebinds every visible row so the new choice is shown at once.
		listView.invalidateViews();
	}

	public void onClick(View v) {
		final Intent intent;
		switch(v.getId()) {
		case R.id.okayButton:
			intent = new Intent();
			// OK does nothing until a playlist is chosen, and the picker stays open.
			if(selectedId >= 0) {
				intent.setData(selectedUri);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.cancelButton:
			// No result is set, so the caller gets the default RESULT_CANCELED.
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The query handler restores the list once the playlists are loaded again.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			listFocused = savedInstanceState.getBoolean("focused");
		}

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.music_playlist_picker);

		sortOrder = PlaylistsColumns.NAME;
		
		ListView list = getListView();
		list.setItemsCanFocus(false);
		
		adapter = new PlaylistPickerAdapter(this, this, list, R.layout.music_playlist_picker_item, new String[]{}, new int[]{}, 0);
		setListAdapter(adapter);
		list.setTextFilterEnabled(true);
		// The list's own state saving is off; its state is saved by hand under "liststate".
		list.setSaveEnabled(false);
		
		queryHandler = new PlaylistQueryHandler(this, this);
		
		progressContainer = findViewById(R.id.progressContainer);
		listContainer = findViewById(R.id.listContainer);
		
		okayButton = findViewById(R.id.okayButton);
		okayButton.setOnClickListener(this);
		cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		queryPlaylists(false, null);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor c = MusicPlaylistPicker.this.cursor;
		// Moves the cursor that selectPlaylist reads to the clicked row.
		c.moveToPosition(position);
		selectPlaylist(c);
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
		// Queries again because onStop cleared the adapter's cursor.
		queryPlaylists(false, null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only list position and focus are saved, so after recreation selectedId is back to -1.
		outState.putParcelable("liststate", getListView().onSaveInstanceState());
		outState.putBoolean("focused", getListView().hasFocus());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		adapter.setLoading(true);
		// Leaves the adapter with no cursor while stopped, after marking it as loading.
		adapter.changeCursor(null);
	}
}
