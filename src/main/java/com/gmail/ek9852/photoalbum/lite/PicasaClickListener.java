/*
 * Handles clicks on the Picasa preference: confirms logout when an account is already linked,
 * otherwise picks a Google account and starts the token request for it.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceManager;

class PicasaClickListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	PicasaClickListener(SettingsFragment f){
		fragment = f;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference == fragment.picasaPref){
			// The logout branch returns early, so no account lookup happens while signed in.
			if(PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("pref_enable_picasa", false)){
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.picasaPref.getContext());
				builder.setTitle(R.string.ask_for_picasa_logout_title);
				builder.setMessage(R.string.ask_for_picasa_logout);
				builder.setNegativeButton(android.R.string.no, null);
				builder.setPositiveButton(android.R.string.yes, new PicasaLogoutListener(this));
				final Dialog dialog = builder.create();
				dialog.show();
				return true;
			}
			
			final AccountManager accountManager = AccountManager.get(fragment.getActivity());
			Account[] accounts = accountManager.getAccountsByType("com.google");
			// No Google account on the device: hand off to the add-account flow instead of showing
			// an empty list.
			if(accounts.length == 0){
				AccountAddHelper.addAccount(fragment.getActivity());
				return true;
			} 
			
			// With exactly one account no choice is needed, so its token is requested directly.
			if(accounts.length == 1){
				fragment.authenticateAccount(accounts[0].name);
				return true;
			}
			
			// Several accounts: the same names array feeds the dialog rows and
			// AccountSelectListener, so a tapped row index maps to its name.
			String[] names = new String[accounts.length];
			for(int i = 0; i < names.length; i++){
				names[i] = accounts[i].name;
			}
			
			final Dialog dialog = new AlertDialog.Builder(fragment.picasaPref.getContext())
					.setTitle(R.string.picasa_select_account)
					.setItems(names, new AccountSelectListener(this, names))
					.create();
			dialog.show();
		}
		
		return true;
	}
}
