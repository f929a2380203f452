/*
 * Lets the user choose how background music is picked and saves the choice in the default shared
 * preferences. Checking the single-track option starts the system audio picker with request 1.
 * Checking the playlist option starts MusicPlaylistPicker with request 2. Any other option stores
 * type 0 at once and finishes. Picker results come back through onActivityResult, which saves the
 * type and URI and always finishes this chooser with a result for its caller.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

public class MusicTypeChooser extends Activity implements
		RadioGroup.OnCheckedChangeListener {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the single-track picker started in onCheckedChanged, so type 1 is stored
		// with the picked item's URI as a string.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			Uri uri = data.getData();

			SharedPreferences.Editor ed = settings.edit();

			ed.putInt("pref_backgroundmusic_type", 1);
			ed.putString("pref_backgroundmusic", uri.toString());

			ed.commit();
			setResult(RESULT_OK);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			Uri uri = data.getData();

			SharedPreferences.Editor ed = settings.edit();

			ed.putInt("pref_backgroundmusic_type", 2);
			ed.putString("pref_backgroundmusic", uri.toString());

			ed.commit();
			setResult(RESULT_OK);
		} else {
			// A cancelled or unknown result leaves the stored preferences as they were.
			setResult(RESULT_CANCELED);
		}
		// Runs in every branch, so backing out of a picker also closes this chooser.
		finish();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		switch (checkedId) {
		case R.id.choose_type_music_single:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			try {
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.music_picker_not_found,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choose_type_music_playlist:
			startActivityForResult(
					new Intent(this, MusicPlaylistPicker.class), 2);
			break;
		// Any other checked id stores type 0 and leaves the saved pref_backgroundmusic value as it
		// was.
		default: {
			SharedPreferences.Editor ed = settings.edit();

			ed.putInt("pref_backgroundmusic_type", 0);

			ed.commit();
			setResult(RESULT_OK);

			finish();
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.music_type);

		setContentView(R.layout.choose_music_type);
		((RadioGroup) findViewById(R.id.music_type))
				.setOnCheckedChangeListener(this);
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));

	}
}
