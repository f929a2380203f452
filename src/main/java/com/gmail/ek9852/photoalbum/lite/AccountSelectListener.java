/*
 * Dialog item listener for the Google account list: maps the tapped row index back to an account
 * name and asks the settings fragment to request its token.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.DialogInterface;

class AccountSelectListener implements DialogInterface.OnClickListener {
	private final String[] names;
	private final PicasaClickListener picasaClickListener;
	AccountSelectListener(PicasaClickListener picasaClickListener, String[] names){
		this.picasaClickListener = picasaClickListener;
		this.names = names;
	}
	@Override public void onClick(DialogInterface dialog, int which) {
		String name = names[which];
		picasaClickListener.fragment.authenticateAccount(name);
	}
}
