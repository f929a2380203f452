package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The UPnP picker and source against the stand-in server of stubs/upnp, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static StandIn server;
    private static String ssdp;
    private static String udn;

    private SharedPreferences prefs;

    /**
     * The width tells the photos apart in loadedWidths. The time, given in seconds, becomes the
     * file's modification time in ms, and the ordering tests expect Holiday's files in this order
     * of time: h1 1000, b1 2000, h2 3000, clip 4000.
     */
    private static void jpeg(File root, String path, int width, long takenSecond) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
        f.setLastModified(takenSecond * 1000);
    }

    /** Starts the stand-in over the folder; its SSDP address and UDN are the ready line's words. */
    static StandIn startServer(File root, String... options) throws Exception {
        // Port 0 for both asks for free ports, and the script reports the ports it got on its
        // ready line.
        List<String> args = new ArrayList<String>(Arrays.asList(root.getPath(), "--ssdp-port", "0", "--http-port", "0"));
        args.addAll(Arrays.asList(options));
        return StandIn.start("upnp/server.py", args.toArray(new String[0]));
    }

    @BeforeClass
    public static void start() throws Exception {
        File root = folder.getRoot();
        jpeg(root, "Holiday/h1.jpg", 400, 1000);
        jpeg(root, "Holiday/h2.jpg", 402, 3000);
        jpeg(root, "Holiday/Beach/b1.jpg", 404, 2000);
        jpeg(root, "Pets/p1.jpg", 406, 5000);
        Files.write(new File(root, "Holiday/clip.mp4").toPath(), new byte[2048]);
        new File(root, "Holiday/clip.mp4").setLastModified(4000 * 1000);
        server = startServer(root);
        // The ready line reads HTTP port, SSDP port, UDN. The picker finds the server through the
        // SSDP address, and the settings name the server by its UDN.
        ssdp = "127.0.0.1:" + server.ready[1];
        udn = server.ready[2];
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so these settings must be written again
        // before every test.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pref_upnp_ssdp_address", ssdp).putString("pref_stayduration", "1000").commit();
        Launcher.wifi(true);
    }

    /** Lets the picker's background tasks finish and post their results, in real time. */
    private static void settle(UPnPPicker picker, int rows) throws InterruptedException {
        // Polls at most 400 times 10 ms, about 4 s, until the list has the expected rows. On
        // time-out it returns quietly, and the caller's assertion then shows the mismatch.
        for (int i = 0; i < 400 && picker.getListAdapter().getCount() != rows; i++) {
            Thread.sleep(10);
            // Runs what the background tasks posted to the main looper, which Robolectric runs
            // only when idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rows(UPnPPicker picker) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < picker.getListAdapter().getCount(); i++) {
            titles.add(((BrowseItem) picker.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static void click(UPnPPicker picker, String title, int rowsAfter) throws InterruptedException {
        ListView list = picker.getListView();
        int row = rows(picker).indexOf(title);
        // Clicks the row the way a tap does, with a freshly made row view, then waits until the
        // next level's row count appears.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle(picker, rowsAfter);
    }

    private static UPnPPicker openFromSettings() {
        PhotoAlbumSettings settings = Robolectric.buildActivity(PhotoAlbumSettings.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Goes the user's way: the click on the UPnP preference starts the picker for a result,
        // and that same intent builds the picker below.
        fragment.upnpPref.performClick(fragment.getPreferenceScreen());
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UPnPPicker.class, started).setup().get();
    }

    @Test
    public void thePickerFindsTheServerAndFindsItAgainOnRefresh() throws Exception {
        UPnPPicker picker = openFromSettings();
        settle(picker, 1);
        assertEquals(Arrays.asList("Photo stand-in server"), rows(picker));
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        shadowOf(Looper.getMainLooper()).idle();
        settle(picker, 1);
        assertEquals(Arrays.asList("Photo stand-in server"), rows(picker));
    }

    @Test
    public void thePickerComesBackWhenItsProcessIsRestored() throws Exception {
        android.os.Bundle saved = new android.os.Bundle();
        // Builds a picker, saves its state and tears it down, so the second picker starts from a
        // saved bundle.
        Robolectric.buildActivity(UPnPPicker.class).setup().saveInstanceState(saved).pause().stop().destroy();
        UPnPPicker picker = Robolectric.buildActivity(UPnPPicker.class).setup(saved).get();
        settle(picker, 1);
        click(picker, "Photo stand-in server", 2);
        assertEquals(Arrays.asList("Holiday", "Pets"), rows(picker));
    }

    @Test
    public void browsingIntoFoldersAndBackThenChoosingOneStoresIt() throws Exception {
        PhotoAlbumSettings settings = Robolectric.buildActivity(PhotoAlbumSettings.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        UPnPPicker picker = openFromSettings();
        settle(picker, 1);
        click(picker, "Photo stand-in server", 2);
        assertEquals(Arrays.asList("Holiday", "Pets"), rows(picker));
        click(picker, "Holiday", 4);
        assertEquals(Arrays.asList("Beach", "clip.mp4", "h1.jpg", "h2.jpg"), rows(picker));
        click(picker, "Beach", 1);
        assertEquals(Arrays.asList("b1.jpg"), rows(picker));
        // Back leaves Beach for Holiday, so the OK button then stores Holiday, not the folder that
        // was last shown.
        picker.onBackPressed();
        settle(picker, 4);
        assertEquals(Arrays.asList("Beach", "clip.mp4", "h1.jpg", "h2.jpg"), rows(picker));
        picker.findViewById(R.id.okayButton).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(udn, prefs.getString("pref_upnp_udn", null));
        // On this server a container's ID is the folder's name, here Holiday.
        assertEquals("Holiday", prefs.getString("pref_upnp_containerid", null));
        assertEquals(3, prefs.getInt("pref_select_photosource", 0));
        // Calls the settings' result handler directly with RESULT_OK and no data, as the picker's
        // return would, and then checks that the photo source summary names UPnP.
        fragment.onActivityResult(4, android.app.Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.upnp), fragment.photoSourcePref.getSummary().toString());
    }

    private void chooseHoliday(String ordering) {
        prefs.edit().putInt("pref_select_photosource", 3).putString("pref_upnp_udn", udn)
                .putString("pref_upnp_containerid", "Holiday").putString("pref_upnp_ordering", ordering).commit();
    }

    @Test
    public void theSlideshowShowsTheFolderAndItsSubfoldersLatestFirst() throws Exception {
        chooseHoliday("0");
        // Latest first over Holiday and Beach, with the video left out: h2 402 (3000), b1 404
        // (2000), h1 400 (1000), then round again.
        assertEquals(Arrays.asList(402, 404, 400, 402, 404, 400), SlideshowTest.loadedWidths(6));
    }

    @Test
    public void oldestFirstAndWithVideosTheVideoPlaysToo() throws Exception {
        chooseHoliday("1");
        prefs.edit().putBoolean("pref_upnp_video_file", true).commit();
        // Oldest first: h1 400, b1 404, h2 402; the clip, at 4000, comes fourth as a video loaded
        // from the server's /media/ path.
        assertEquals(Arrays.asList(400, 404, 402), SlideshowTest.loadedWidths(4).subList(0, 3));
        assertTrue(SlideshowTest.log("loaded ").get(3).startsWith("loaded video http://127.0.0.1:"));
        assertTrue(SlideshowTest.log("loaded ").get(3).contains("/media/Holiday/clip.mp4"));
    }

    @Test
    public void aServerWithoutSearchIsBrowsedIntoItsSubfolders() throws Exception {
        StandIn browseOnly = startServer(folder.getRoot(), "--no-search");
        try {
            prefs.edit().putString("pref_upnp_ssdp_address", "127.0.0.1:" + browseOnly.ready[1]).commit();
            chooseHoliday("0");
            // This must come after chooseHoliday, which writes the main server's UDN; this write
            // replaces it with the browse-only server's UDN.
            prefs.edit().putString("pref_upnp_udn", browseOnly.ready[2]).commit();
            // by title: the folder Beach and its b1, then h1 and h2 (the video is left out)
            assertEquals(Arrays.asList(404, 400, 402, 404), SlideshowTest.loadedWidths(4));
        } finally {
            browseOnly.stop();
        }
    }

    @Test
    public void randomOrderStartsAnywhereInTheLatestFirstOrder() throws Exception {
        chooseHoliday("2");
        List<Integer> widths = SlideshowTest.loadedWidths(3);
        String cycle = "402,404,400,402,404";
        // Three photos in a row from any start in the latest-first cycle, e.g. 404,400,402, appear
        // in this string once the list's brackets and spaces are stripped.
        assertTrue(widths.toString(), cycle.contains(widths.toString().replaceAll("[\\[\\] ]", "")));
    }

    @Test
    public void withTheServerGoneThePickerShowsItsErrorAndTheSourceHasNothing() throws Exception {
        StandIn gone = startServer(folder.getRoot());
        prefs.edit().putString("pref_upnp_ssdp_address", "127.0.0.1:" + gone.ready[1]).commit();
        UPnPPicker picker = openFromSettings();
        settle(picker, 1);
        click(picker, "Photo stand-in server", 2);
        // The server goes away after the picker has listed its top folders, so the browse
        // triggered by the next click fails.
        gone.stop();
        click(picker, "Holiday", 0);
        // Polls up to 300 × 10 ms, about 3 s, for the toast that the failed browse shows.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        prefs.edit().putInt("pref_select_photosource", 3).putString("pref_upnp_udn", gone.ready[2]).commit();
        // Pointed at the stopped server's UDN, the source reports nothing to show rather than
        // throwing.
        assertFalse(new UpnpMediaProvider(RuntimeEnvironment.getApplication()).hasMore());
    }
}
