/*
 * Receives a broadcast and, only when "pref_autostart_boot" is true (default false), starts
 * PhotoAlbumGLSurfaceViewActivity with the extra "autostart_bootup" set to true.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean autostartOnBootup = sharedPref.getBoolean("pref_autostart_boot", false);
		if(autostartOnBootup)
		{
			Intent bootupintent = new Intent(context, PhotoAlbumGLSurfaceViewActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
			bootupintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bootupintent.putExtra("autostart_bootup", true);
			context.startActivity(bootupintent);
		}
	}
}
