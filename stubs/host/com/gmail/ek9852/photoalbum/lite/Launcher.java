/*
 * Host stand-in: the app runs in Robolectric, and this class does the host's part of a start.
 * Run it through Maven (see the README):
 *   mvn -q test -Dtest=Launcher -Dscreen=settings
 * It registers the media store stand-in over -Dphotos=DIR, opens the chosen screen, and prints
 * what the screen shows and the app's log.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.gmail.ek9852.photoalbum.lite.stubs.MediaStoreProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String photos = System.getProperty("photos");
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), photos == null ? null : new File(photos));
        String screen = System.getProperty("screen", "settings");
        if (screen.equals("settings")) {
            showSettings();
        } else {
            throw new IllegalArgumentException("unknown screen " + screen);
        }
    }

    private static void showSettings() {
        PhotoAlbumSettings activity = Robolectric.buildActivity(PhotoAlbumSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println((p.isEnabled() ? "  " : "  (off) ") + p.getTitle()
                    + (p.getSummary() == null || p.getSummary().length() == 0 ? "" : ": " + p.getSummary()));
        }
    }
}
