/*
 * Fills the fields from the stored settings when the dialog is built, and writes them back only
 * when save() is called. Both buttons share one listener, which must check the pressed button
 * before it calls save().
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the SMB share: the path as host/share/folder, the user name, password and domain. The
 * confirm listener runs on the positive button and calls save(). A share makes SMB the photo
 * source; an empty path removes the share and leaves SMB as the source no longer.
 */
class SmbDialog extends AlertDialog {
	private final EditText serverPath;
	private final EditText username;
	private final EditText password;
	private final EditText domain;

	SmbDialog(Context context, DialogInterface.OnClickListener confirm) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.smb_dialog, null);
		serverPath = (EditText) view.findViewById(R.id.smb_serverpath);
		username = (EditText) view.findViewById(R.id.smb_username);
		password = (EditText) view.findViewById(R.id.smb_password);
		domain = (EditText) view.findViewById(R.id.smb_domain);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing settings read as empty strings, so a first-time dialog opens blank.
		serverPath.setText(prefs.getString("pref_smb_serverpath", ""));
		username.setText(prefs.getString("pref_smb_username", ""));
		password.setText(prefs.getString("pref_smb_password", ""));
		domain.setText(prefs.getString("pref_smb_domain", ""));
		setTitle(R.string.pref_select_smb);
		setView(view);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), confirm);
		// The negative button gets the same listener, so the listener's which argument is the only
		// way to tell OK from Cancel.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), confirm);
	}

	void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor ed = prefs.edit();
		String path = serverPath.getText().toString().trim();
		// The path is trimmed, so a path of only spaces counts as empty.
		if (path.isEmpty()) {
			ed.remove("pref_smb_serverpath");
			// The photo source is reset to 0 only when it was SMB (2); any other chosen source is
			// left as it is.
			if (prefs.getInt("pref_select_photosource", 0) == 2) {
				ed.putInt("pref_select_photosource", 0);
			}
		} else {
			ed.putString("pref_smb_serverpath", path);
			ed.putInt("pref_select_photosource", 2);
		}
		// The credentials are saved even when the path was cleared.
		ed.putString("pref_smb_username", username.getText().toString());
		ed.putString("pref_smb_password", password.getText().toString());
		ed.putString("pref_smb_domain", domain.getText().toString());
		ed.commit();
	}
}
