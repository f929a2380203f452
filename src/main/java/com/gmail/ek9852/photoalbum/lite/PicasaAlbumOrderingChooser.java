/*
 * Saves the album ordering picked in the radio group and finishes with RESULT_OK on the first
 * selection.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.RadioGroup;

public class PicasaAlbumOrderingChooser extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Shuffle stores "1" and every other choice stores "0"; the value is written as a string,
		// not an int.
		int type = 0;
		switch (checkedId) {
		case R.id.choose_ordering_shuffle:
			type = 1;
			break;
		}

		SharedPreferences.Editor ed = settings.edit();

		ed.putString("pref_picasaalbum_ordering", Integer.toString(type));

		ed.commit();

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.album_ordering);

		setContentView(R.layout.choose_picasa_album_ordering);
		((RadioGroup) findViewById(R.id.album_ordering))
				.setOnCheckedChangeListener(this);

		// Cancelling writes nothing, since the ordering is saved only from onCheckedChanged.
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));

	}
}
