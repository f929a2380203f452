/*
 * Lets the user pick the active photo source from those that are set up, saves its code under
 * pref_select_photosource and finishes with RESULT_OK.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class PhotoSourceChooser extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Codes: 1 Flickr, 2 smb, 3 upnp, 4 Picasa, 5 Instagram; an id not listed keeps 0.
		int type = 0;
		switch (checkedId) {
		case R.id.choose_flickr:
			type = 1;
			break;
		case R.id.choose_smb:
			type = 2;
			break;
		case R.id.choose_upnp:
			type = 3;
			break;
		case R.id.choose_picasa:
			type = 4;
			break;
		case R.id.choose_instagram:
			type = 5;
			break;
		}

		SharedPreferences.Editor ed = settings.edit();

		// Saved and finished on the first selection, with no confirm step.
		ed.putInt("pref_select_photosource", type);

		ed.commit();

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_select_photosource);

		setContentView(R.layout.choose_photo_source);
		((RadioGroup) findViewById(R.id.photo_source))
				.setOnCheckedChangeListener(this);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Flickr, Picasa and Instagram appear once a login has set their enable flag; smb and upnp
		// need a non-empty server path or device UDN.
		boolean picasaVisible = settings.getBoolean("pref_enable_picasa", false);
		boolean instagramVisibile = settings.getBoolean("pref_enable_instagram",
				false);
		boolean flickrVisibile = settings.getBoolean("pref_enable_flickr",
				false);
		String serverPath = settings.getString("pref_smb_serverpath", null);
		boolean smbVisibile = serverPath != null && !serverPath.isEmpty();
		String deviceUdn = settings.getString("pref_upnp_udn", null);
		boolean upnpVisible = deviceUdn != null && !deviceUdn.isEmpty();
		// Unavailable sources are set to GONE, so they take no space in the group.
		if (!flickrVisibile) {
			((RadioButton) findViewById(R.id.choose_flickr))
					.setVisibility(View.GONE);
		}
		if (!smbVisibile) {
			((RadioButton) findViewById(R.id.choose_smb))
					.setVisibility(View.GONE);
		}
		if (!upnpVisible) {
			((RadioButton) findViewById(R.id.choose_upnp))
					.setVisibility(View.GONE);
		}
		if (!picasaVisible) {
			((RadioButton) findViewById(R.id.choose_picasa))
					.setVisibility(View.GONE);
		}
		if (!instagramVisibile) {
			((RadioButton) findViewById(R.id.choose_instagram))
					.setVisibility(View.GONE);
		}
		// Cancelling through CancelClickListener leaves the stored source as it was, because a
		// preference is written only when a button is checked.
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));

	}
}
