/*
 * Runs the settings screen and the slideshow under Robolectric against a local Instagram server
 * that serves four photos and one video, two items a page. Each test rebuilds PhotoAlbumSettings
 * with the server URL and Wi-Fi on. Tests that don't cover sign-in write the signed-in state
 * straight into the preferences. The feed test tells photos apart by width and finds the video
 * through its log line.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Instagram's sign-in, log-out and media feed against the stand-in of stubs/instagram, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class InstagramTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StandIn server;

    private SharedPreferences prefs;
    private ActivityController<PhotoAlbumSettings> controller;
    private SettingsFragment settings;

    @BeforeClass
    public static void start() throws Exception {
        PicasaTest.upload(folder.getRoot(), "a.jpg", 400, 1000);
        PicasaTest.upload(folder.getRoot(), "b.jpg", 402, 3000);
        PicasaTest.upload(folder.getRoot(), "c.jpg", 404, 2000);
        // The video has width 0 and the latest time, so it comes first in a newest-first feed. The
        // photos then follow times 3000, 2000, 1000, 500, which gives widths 402, 404, 400, 406.
        PicasaTest.upload(folder.getRoot(), "v.mp4", 0, 4000);
        PicasaTest.upload(folder.getRoot(), "d.jpg", 406, 500);
        // two items a page, so the feed runs over three pages
        server = StandIn.start("instagram/server.py", folder.getRoot().getPath(), "--port", "0", "--user", "ann",
                "--page-size", "2", "--token", "held");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_instagram_server", server.url()).putString("pref_stayduration", "1000").commit();
        // Wi-Fi is on by default, and the wifi-only test turns it off itself.
        Launcher.wifi(true);
        controller = Robolectric.buildActivity(PhotoAlbumSettings.class).setup();
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void clickInstagram() throws InterruptedException {
        settings.instagramPref.performClick(settings.getPreferenceScreen());
        Launcher.settle();
    }

    @Test
    public void logInInTheBrowser() throws Exception {
        clickInstagram();
        Launcher.signIn(controller);
        assertTrue(prefs.getBoolean("pref_enable_instagram", false));
        assertEquals("ann", prefs.getString("pref_instagram_username", null));
        // Instagram is photo source 5, where Flickr is 1.
        assertEquals(5, prefs.getInt("pref_select_photosource", 0));
        assertEquals(controller.get().getString(R.string.pref_disable_instagram), settings.instagramPref.getTitle().toString());
        assertEquals("ann", settings.instagramPref.getSummary().toString());
        assertEquals(controller.get().getString(R.string.instagram), settings.photoSourcePref.getSummary().toString());
    }

    @Test
    public void logOutClearsTheSettingsAndTheSourceFallsBackToLocal() throws Exception {
        prefs.edit().putBoolean("pref_enable_instagram", true).putString("pref_instagram_username", "ann")
                .putString("pref_instagram_token", "held").putInt("pref_select_photosource", 5).commit();
        clickInstagram();
        // When signed in, the click leads to a confirmation, answered yes here.
        Launcher.choose((AlertDialog) ShadowDialog.getLatestDialog(), controller.get().getString(android.R.string.yes));
        assertFalse(prefs.getBoolean("pref_enable_instagram", true));
        // The token is read with an empty default, so either a removed key or an empty value
        // passes.
        assertEquals("", prefs.getString("pref_instagram_token", ""));
        assertEquals(0, prefs.getInt("pref_select_photosource", 5));
        assertEquals(controller.get().getString(R.string.pref_enable_instagram), settings.instagramPref.getTitle().toString());
    }

    @Test
    public void aRefusedSignInShowsTheFailure() throws Exception {
        // A code the server never issued must give the cannot_auth_instagram toast and leave
        // Instagram disabled.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com-example-photoalbum-lite-instagram-oauth://oauth?code=never-issued")));
        Launcher.settle();
        assertEquals(controller.get().getString(R.string.cannot_auth_instagram), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pref_enable_instagram", false));
    }

    @Test
    public void theFeedShowsPageAfterPageUntilItEnds() throws Exception {
        prefs.edit().putString("pref_instagram_username", "ann").putString("pref_instagram_token", "held")
                .putInt("pref_select_photosource", 5).commit();
        // Ten loads cover the video, the four photos, then the video and the same four photos
        // again.
        List<Integer> widths = SlideshowTest.loadedWidths(10);
        // The first loaded line must be the video at the server's /media/v.mp4.
        assertTrue(SlideshowTest.log("loaded ").get(0).startsWith("loaded video " + server.url() + "/media/v.mp4"));
        // the walk ends with the feed and starts again
        assertEquals(Arrays.asList(402, 404, 400, 406), widths.subList(1, 5));
        // After the last page the walk starts again in the same order. Index 5 is the video again,
        // so loads 6 to 9 repeat loads 1 to 4.
        assertEquals(widths.subList(1, 5), widths.subList(6, 10));
        assertTrue(SlideshowTest.log("loaded ").get(5).startsWith("loaded video "));
    }

    @Test
    public void onWifiOnlyWithoutWifiNothingIsFetched() throws Exception {
        prefs.edit().putString("pref_instagram_username", "ann").putString("pref_instagram_token", "held")
                .putBoolean("pref_instagram_wifionly", true).commit();
        Launcher.wifi(false);
        // The provider is built directly, without the slideshow.
        InstagramMediaProvider source = new InstagramMediaProvider(RuntimeEnvironment.getApplication());
        assertFalse(source.hasMore());
        assertEquals(null, source.nextPhoto(1280, 720));
        Launcher.wifi(true);
        // The same instance reports more once Wi-Fi is back, so the Wi-Fi state is checked on each
        // call and not only at construction.
        assertTrue(source.hasMore());
    }
}
