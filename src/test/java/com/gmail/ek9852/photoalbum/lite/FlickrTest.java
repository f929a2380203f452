/*
 * Drives the settings screen under Robolectric against a local Flickr server, started once per
 * class over four uploaded photos. The tests cover sign-in, log-out, failed sign-in, slideshow
 * ordering and the helper utilities. Each test opens a fresh PhotoAlbumSettings pointed at the
 * server's port. signedIn() writes the preferences that a finished sign-in leaves, so tests that
 * don't cover sign-in skip the browser round trip. Photos are told apart by their widths, 400 to
 * 406, and these are what the slideshow checks compare.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.a.a.util.Base64Codec;
import com.a.a.util.JsonContentHelper;
import com.a.a.util.StringUtils;
import com.a.a.util.UrlBuilder;
import com.googlecode.flickrjandroid.Parameter;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Flickr's sign-in, log-out and photos against the HTTPS stand-in of stubs/flickr, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FlickrTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StandIn server;

    private SharedPreferences prefs;
    private ActivityController<PhotoAlbumSettings> controller;
    private SettingsFragment settings;

    @BeforeClass
    public static void start() throws Exception {
        // The width identifies each photo and the second number sets its upload order. Oldest
        // first is a (1000), c (2000), b (3000), d (4000), which gives widths 400, 404, 402, 406.
        PicasaTest.upload(folder.getRoot(), "a.jpg", 400, 1000);
        PicasaTest.upload(folder.getRoot(), "b.jpg", 402, 3000);
        PicasaTest.upload(folder.getRoot(), "c.jpg", 404, 2000);
        PicasaTest.upload(folder.getRoot(), "d.jpg", 406, 4000);
        // The script gets port 0. ready[0] supplies the port that setUp writes into
        // pref_flickr_server, and ready[1] is what setUp hands to Launcher.trust.
        server = StandIn.start("flickr/server.py", folder.getRoot().getPath(), "--port", "0", "--user", "ann",
                "--token", "held:held-secret");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        Launcher.trust(server.ready[1]);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stay duration of 1000 is written together with the server address, before the activity
        // is built, so the activity reads both.
        prefs.edit().putString("pref_flickr_server", "127.0.0.1:" + server.ready[0]).putString("pref_stayduration", "1000").commit();
        controller = Robolectric.buildActivity(PhotoAlbumSettings.class).setup();
        // The fragment is found at android.R.id.content, where PhotoAlbumSettings places it.
        settings = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void clickFlickrAndConfirm() throws InterruptedException {
        // The click leads to a confirmation dialog. Launcher.settle runs before the latest dialog
        // is read and its yes button is chosen.
        settings.flickrPref.performClick(settings.getPreferenceScreen());
        Launcher.settle();
        Launcher.choose((AlertDialog) ShadowDialog.getLatestDialog(), controller.get().getString(android.R.string.yes));
    }

    private void signedIn() {
        // These are the keys a finished sign-in writes, with photo source 1 selected.
        prefs.edit().putBoolean("pref_enable_flickr", true).putString("pref_flickr_username", "ann")
                .putString("pref_flickr_token", "held").putString("pref_flickr_secret", "held-secret")
                .putString("pref_flickr_userid", "12345678@N00").putInt("pref_select_photosource", 1).commit();
    }

    @Test
    public void logInInTheBrowser() throws Exception {
        clickFlickrAndConfirm();
        Launcher.signIn(controller);
        assertTrue(prefs.getBoolean("pref_enable_flickr", false));
        assertEquals("ann", prefs.getString("pref_flickr_username", null));
        assertEquals("12345678@N00", prefs.getString("pref_flickr_userid", null));
        assertEquals(1, prefs.getInt("pref_select_photosource", 0));
        // After sign-in the preference shows its disable title with the user name as summary, and
        // the photo source summary names Flickr.
        assertEquals(controller.get().getString(R.string.pref_disable_flickr), settings.flickrPref.getTitle().toString());
        assertEquals("ann", settings.flickrPref.getSummary().toString());
        assertEquals(controller.get().getString(R.string.flickr), settings.photoSourcePref.getSummary().toString());
    }

    @Test
    public void logOutClearsTheSettingsAndTheSourceFallsBackToLocal() throws Exception {
        signedIn();
        clickFlickrAndConfirm();
        assertFalse(prefs.getBoolean("pref_enable_flickr", true));
        assertNull(prefs.getString("pref_flickr_token", null));
        // Log-out also resets the photo source from 1 to 0.
        assertEquals(0, prefs.getInt("pref_select_photosource", 1));
        assertEquals(controller.get().getString(R.string.pref_enable_flickr), settings.flickrPref.getTitle().toString());
    }

    @Test
    public void aRefusedOrBrokenSignInShowsTheFailure() throws Exception {
        // refused: the service does not take the verifier
        prefs.edit().putString("pref_flickr_secret", "request-secret").commit();
        // A callback whose token the server never issued goes straight to the activity through
        // newIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("com-example-photoalbum-lite-oauth://oauth?oauth_token=unknown&oauth_verifier=forged")));
        Launcher.settle();
        assertEquals(controller.get().getString(R.string.flickr_fail_to_oauth), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("pref_enable_flickr", false));
        // broken: no service answers at all
        ShadowToast.reset();
        prefs.edit().putString("pref_flickr_server", "127.0.0.1:1").commit();
        clickFlickrAndConfirm();
        // Both failures must end in the same flickr_fail_to_oauth toast.
        assertEquals(controller.get().getString(R.string.flickr_fail_to_oauth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSlideshowShowsThePhotosOldestUploadFirstOrShuffled() throws Exception {
        signedIn();
        prefs.edit().putString("pref_flickralbum_ordering", "1").commit();
        // Ordering 1 must load widths 400, 404, 402, 406, the upload order traced in start().
        assertEquals(Arrays.asList(400, 404, 402, 406), SlideshowTest.loadedWidths(4));
        ShadowLog.clear();
        prefs.edit().putString("pref_flickralbum_ordering", "2").commit();
        List<Integer> widths = SlideshowTest.loadedWidths(16);
        boolean differ = false;
        // Sixteen loads give four passes over four photos. The test passes if any later pass
        // differs from the first, so it fails only when all three later shuffles repeat the first
        // order.
        for (int walk = 1; walk < 4; walk++) differ |= !widths.subList(0, 4).equals(widths.subList(4 * walk, 4 * walk + 4));
        assertTrue(widths.toString(), differ);
    }

    @Test
    public void theUtilitiesEncodeJoinSplitAndRead() throws Exception {
        // Space, *, / and + are percent-encoded, while ~ stays, as an unreserved character under
        // RFC 3986.
        assertEquals("a%20b%2A~%2F%2B", UrlBuilder.encodeRfc3986("a b*~/+"));
        // A null parameter value becomes an empty value after the equals sign.
        assertEquals("https://h:8443/p?x=a%20b&y=", UrlBuilder.buildUrl("h", 8443, "/p",
                Arrays.asList(new Parameter("x", "a b"), new Parameter("y", null))).toString());
        // An empty parameter list gives no query at all, and a null path gives "/".
        assertEquals("https://h:80/p", UrlBuilder.buildUrl("h", 80, "/p", Arrays.asList()).toString());
        assertEquals("https://h:80/", UrlBuilder.buildUrl("h", 80, null).toString());
        // Lengths 0 to 3 cover every Base64 padding case, and the last string adds bytes at and
        // above 0x80. Each result is compared with java.util.Base64.
        for (String text : new String[] {"", "f", "fo", "foo", "\u00ff\u00fe\u00fd\u0080"}) {
            byte[] raw = text.getBytes("ISO-8859-1");
            assertArrayEquals(text, java.util.Base64.getEncoder().encode(raw), Base64Codec.encode(raw));
        }
        // Passing true wraps each part in double quotes.
        assertEquals("\"a\",\"b\"", StringUtils.join(new String[] {"a", "b"}, ",", true));
        // Empty pieces at the start and between separators are kept, while the trailing empty
        // piece is dropped.
        assertArrayEquals(new String[] {"", "a", "", "b"}, StringUtils.split(",a,,b,", ","));
        JSONObject json = new JSONObject("{\"title\":{\"_content\":\"Trip\"},\"empty\":{}}");
        // getContent unwraps _content, gives an empty string for an object without it and null for
        // a missing key.
        assertEquals("Trip", JsonContentHelper.getContent(json, "title"));
        assertEquals("", JsonContentHelper.getContent(json, "empty"));
        assertNull(JsonContentHelper.getContent(json, "missing"));
    }
}
