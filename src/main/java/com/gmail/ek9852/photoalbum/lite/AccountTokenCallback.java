/*
 * Receives the asynchronous result of the token request made in
 * SettingsFragment.authenticateAccount and passes the future, with the fragment's activity, to
 * PhotoAlbumSettings.handlePicasaAuthToken.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

class AccountTokenCallback implements AccountManagerCallback<Bundle> {
	final SettingsFragment fragment;
	AccountTokenCallback(SettingsFragment f){
		fragment = f;
	}
	
	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		PhotoAlbumSettings.handlePicasaAuthToken(fragment.getActivity(), future);
	}
}
