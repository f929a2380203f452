/*
 * Handles SmbDialog button clicks: only the positive button saves the dialog held in the
 * fragment's smbDialog, then refreshes the photo source and SMB path summaries after the save;
 * other buttons do nothing.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

class SmbDialogConfirmListener implements
		android.content.DialogInterface.OnClickListener {
	final SmbDialogClickListener smbDialogClickListener;
	SmbDialogConfirmListener(SmbDialogClickListener l) {
		smbDialogClickListener = l;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			smbDialogClickListener.settingsFragment.smbDialog.save();
			smbDialogClickListener.settingsFragment.updatePhotoSourceSummary();
			smbDialogClickListener.settingsFragment.updateSmbPathSummary();
		}
	}
}
