/*
 * Exercises Picasa sign-in, log-out, the Picasa feed and the Wi-Fi-only rule against the server
 * started from picasa/server.py over a class-wide temporary folder of uploads. Before each test,
 * both the OAuth and the API server preferences are pointed at that server's URL. Each test then
 * drives the settings activity's Picasa preference and checks what lands in the default
 * SharedPreferences and in the preference titles and summaries. Feed tests reuse
 * SlideshowTest.loadedWidths, which plays the slideshow and parses the logged widths, so the
 * uploads' distinct widths identify which item loaded.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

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

/** Picasa's sign-in, log-out and feed against the stand-in of stubs/picasa, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PicasaTest {
    /**
     * Class-level, so the uploads written in start() and the server serving them outlive every
     * test; JUnit deletes the folder once the class is done.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started in start() and stopped in stop(); its url() is written into both server preferences
     * before every test.
     */
    private static StandIn server;

    private SharedPreferences prefs;
    /**
     * Null until openSettings() runs in the current test, since JUnit makes a fresh instance for
     * each test.
     */
    private ActivityController<PhotoAlbumSettings> controller;
    /**
     * The fragment hosted at android.R.id.content; assertLoggedIn reads its picasaPref and
     * photoSourcePref.
     */
    private SettingsFragment settings;

    /** Writes a photo (or, with width 0, a video) uploaded at the given second. */
    static void upload(File root, String path, int width, long second) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        // Width 0 selects the video branch: 1024 zero bytes, not an encoded image.
        if (width == 0) {
            Files.write(f.toPath(), new byte[1024]);
        } else {
            // Every photo is 300 high, so only the width tells them apart in the logged "loaded"
            // lines.
            ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
        }
        // The modification time in milliseconds is the upload time; for example, second 3000 gives
        // 3,000,000 ms, which makes Trip/b.jpg the latest photo.
        f.setLastModified(second * 1000);
    }

    @BeforeClass
    public static void start() throws Exception {
        // The times order the photos b (3000), c (2000), a (1000); the video v is latest at 4000
        // and is expected first in the feed.
        upload(folder.getRoot(), "Trip/a.jpg", 400, 1000);
        upload(folder.getRoot(), "Trip/b.jpg", 402, 3000);
        upload(folder.getRoot(), "Home/c.jpg", 404, 2000);
        upload(folder.getRoot(), "Home/v.mp4", 0, 4000);
        // The device token given here is the one the device accounts carry in
        // logInWithAnAccountOfTheDevice and the one the feed tests store directly.
        server = StandIn.start("picasa/server.py", folder.getRoot().getPath(), "--port", "0", "--device-token", "device-token");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Rewritten before every test so that each test's activities reach this class's server; a
        // 1000 ms stay is stored for the tests that play the feed.
        prefs.edit().putString("pref_picasa_oauth_server", server.url()).putString("pref_picasa_server", server.url())
                .putString("pref_stayduration", "1000").commit();
        // Wi-Fi starts on; onWifiOnlyWithoutWifiNothingIsFetched switches it off and back on.
        Launcher.wifi(true);
    }

    private void openSettings() {
        // setup() takes the activity through create, start and resume, so the fragment exists when
        // it is looked up.
        controller = Robolectric.buildActivity(PhotoAlbumSettings.class).setup();
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void clickPicasa() throws InterruptedException {
        // The click goes through the preference screen as a tap would, and Launcher.settle() runs
        // before any dialog or preference is inspected.
        settings.picasaPref.performClick(settings.getPreferenceScreen());
        Launcher.settle();
    }

    private void assertLoggedIn(String name) {
        assertTrue(prefs.getBoolean("pref_enable_picasa", false));
        // Source code 4 is the one theChosenSourceIsTheOneLoaded in SlideshowTest maps to
        // PicasaPhotoSource.
        assertEquals(4, prefs.getInt("pref_select_photosource", 0));
        assertEquals(controller.get().getString(R.string.pref_disable_picasa), settings.picasaPref.getTitle().toString());
        assertEquals(name, settings.picasaPref.getSummary().toString());
        assertEquals(controller.get().getString(R.string.picasa), settings.photoSourcePref.getSummary().toString());
    }

    @Test
    public void logInWithAnAccountOfTheDevice() throws Exception {
        // Two device accounts make the sign-in offer a choice, and the test picks the second one
        // in the latest dialog.
        Launcher.addAccounts("ann@gmail.com:device-token,bob@gmail.com:device-token");
        openSettings();
        clickPicasa();
        Launcher.choose((AlertDialog) ShadowDialog.getLatestDialog(), "bob@gmail.com");
        assertEquals("device-token", prefs.getString("pref_picasa_token", null));
        assertLoggedIn("bob@gmail.com");
    }

    @Test
    public void logInInTheBrowserWithNoAccountOnTheDevice() throws Exception {
        openSettings();
        clickPicasa();
        // With no device accounts, sign-in goes through Launcher.signIn on the controller. It must
        // store both an access and a refresh token, and the expected account summary is empty.
        Launcher.signIn(controller);
        assertFalse(prefs.getString("pref_picasa_token", "").isEmpty());
        assertFalse(prefs.getString("pref_picasa_refresh_token", "").isEmpty());
        assertLoggedIn("");
    }

    @Test
    public void logOutClearsTheSettingsAndTheSourceFallsBackToLocal() throws Exception {
        // Starts already logged in, so the click offers log-out. Confirming with the yes button
        // must clear the flag and token and reset the source to 0.
        prefs.edit().putBoolean("pref_enable_picasa", true).putString("pref_picasa_username", "ann@gmail.com")
                .putString("pref_picasa_token", "device-token").putInt("pref_select_photosource", 4).commit();
        openSettings();
        clickPicasa();
        Launcher.choose((AlertDialog) ShadowDialog.getLatestDialog(), controller.get().getString(android.R.string.yes));
        assertFalse(prefs.getBoolean("pref_enable_picasa", true));
        assertEquals("", prefs.getString("pref_picasa_token", ""));
        assertEquals(0, prefs.getInt("pref_select_photosource", 4));
        assertEquals(controller.get().getString(R.string.pref_enable_picasa), settings.picasaPref.getTitle().toString());
    }

    @Test
    public void aRefusedSignInShowsTheFailure() throws Exception {
        openSettings();
        // Delivers the OAuth redirect straight through the activity's newIntent with a code the
        // server never issued. The exchange therefore fails, the cannot_auth_picasa toast is
        // expected, and nothing is enabled.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com-example-photoalbum-lite-picasa-oauth://oauth?code=never-issued")));
        Launcher.settle();
        assertEquals(controller.get().getString(R.string.cannot_auth_picasa), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pref_enable_picasa", false));
    }

    @Test
    public void theFeedShowsLatestUploadFirstAfterRenewingAnExpiredToken() throws Exception {
        openSettings();
        clickPicasa();
        Launcher.signIn(controller);
        // Overwrites the fresh token so the first feed request is made with a token the server
        // rejects; the last assertion checks that a new token replaced it.
        prefs.edit().putString("pref_picasa_token", "expired").commit();
        List<Integer> widths = SlideshowTest.loadedWidths(4);
        // The video is the latest upload and must be loaded first from the server's /media path.
        // Index 0 of widths belongs to that video line, so only indices 1 to 3 are compared.
        assertTrue(SlideshowTest.log("loaded ").get(0).startsWith("loaded video " + server.url() + "/media/Home/v.mp4"));
        // The photos in falling upload time are b (402), c (404), a (400).
        assertEquals(Arrays.asList(402, 404, 400), widths.subList(1, 4));
        assertNotEquals("expired", prefs.getString("pref_picasa_token", "expired"));
    }

    @Test
    public void shuffledTheWalksDiffer() throws Exception {
        // Logs in by writing the preferences directly and stores Picasa ordering 1, the value
        // SettingsTest stores for Shuffle.
        prefs.edit().putString("pref_picasa_username", "ann@gmail.com").putString("pref_picasa_token", "device-token")
                .putInt("pref_select_photosource", 4).putString("pref_picasaalbum_ordering", "1").commit();
        // Sixteen loads are four walks over the four items.
        List<Integer> widths = SlideshowTest.loadedWidths(16);
        boolean differ = false;
        // A walk is each group of four. The test passes if any of walks 1 to 3 differs from walk
        // 0, so one chance repeat of the same order does not fail it.
        for (int walk = 1; walk < 4; walk++) differ |= !widths.subList(0, 4).equals(widths.subList(4 * walk, 4 * walk + 4));
        assertTrue(widths.toString(), differ);
    }

    @Test
    public void onWifiOnlyWithoutWifiNothingIsFetched() throws Exception {
        prefs.edit().putString("pref_picasa_username", "ann@gmail.com").putString("pref_picasa_token", "device-token")
                .putInt("pref_select_photosource", 4).putBoolean("pref_picasa_wifionly", true).commit();
        Launcher.wifi(false);
        // The source is built directly, without a slideshow. While Wi-Fi is off, hasMore is false
        // and nextPhoto returns null; the same instance answers true once Wi-Fi is back, so the
        // check is made on each call.
        PicasaPhotoSource source = new PicasaPhotoSource(RuntimeEnvironment.getApplication());
        assertFalse(source.hasMore());
        assertEquals(null, source.nextPhoto(1280, 720));
        Launcher.wifi(true);
        assertTrue(source.hasMore());
    }
}
