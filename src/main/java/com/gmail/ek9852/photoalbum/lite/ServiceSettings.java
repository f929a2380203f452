/*
 * Reads a string from the default shared preferences of the process's Application, which it gets
 * through ActivityThread.currentApplication, so callers need no Context. When there is no
 * Application yet, the given default is returned without reading anything.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.ActivityThread;
import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Where a network service lives: a string setting per service that defaults to the real address,
 * read by code that has no Context of its own.
 */
final class ServiceSettings {
	private ServiceSettings() {
	}

	static String get(String key, String defaultValue) {
		Application app = ActivityThread.currentApplication();
		return app == null ? defaultValue
				: PreferenceManager.getDefaultSharedPreferences(app).getString(key, defaultValue);
	}
}
