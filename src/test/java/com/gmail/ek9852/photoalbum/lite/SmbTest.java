/*
 * Runs the slideshow activity's SMB photo source against a real smbd on a free loopback port,
 * serving a temporary share of five JPEGs with distinct widths, a text file and an mp4. Class
 * setup builds the share and starts the server once. Each test drops the provider's static proxy,
 * writes the preferences, then starts the activity and pumps frames. walks() rebuilds the display
 * order from log lines, telling photos apart by width, and class teardown kills smbd by the pid
 * the start script printed.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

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
import org.robolectric.shadows.ShadowLog;

/** The SMB source against Debian's samba, started by stubs/samba/start.sh on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    @ClassRule
    public static TemporaryFolder share = new TemporaryFolder();
    private static int port;
    private static String smbd;

    private SharedPreferences prefs;
    private org.robolectric.android.controller.ActivityController<PhotoAlbumGLSurfaceViewActivity> controller;
    private PhotoAlbumGLSurfaceViewActivity activity;
    private PhotoGLSurfaceView view;

    /**
     * Every photo is 300 high and gets its own width, so a "loaded photo" log line names which
     * file was shown.
     */
    private static void jpeg(String path, int width) throws Exception {
        File f = new File(share.getRoot(), path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    @BeforeClass
    public static void startServer() throws Exception {
        jpeg("Holiday/h1.jpg", 400);
        jpeg("Holiday/h2.jpg", 402);
        jpeg("Holiday/Beach/b1.jpg", 404);
        jpeg("Pets/p1.jpg", 406);
        jpeg("top.jpg", 408);
        // The text file is not a photo, so it must never appear in a walk, and the first test's
        // set of five widths checks this.
        Files.write(new File(share.getRoot(), "notes.txt").toPath(), "not a photo".getBytes("UTF-8"));
        // The clip is 4096 zero bytes, which is exactly the byte count the video test expects to
        // be read through the proxy.
        Files.write(new File(share.getRoot(), "Holiday/clip.mp4").toPath(), new byte[4096]);
        // Binding port 0 lets the OS pick a free port, and the socket is closed before smbd needs
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process start = new ProcessBuilder("bash", "stubs/samba/start.sh", share.getRoot().getPath(),
                String.valueOf(port), "photos", "secret").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (Scanner out = new Scanner(start.getInputStream())) {
            // The script's first whitespace-separated token on stdout is kept as smbd's pid, which
            // stopServer later passes to kill.
            smbd = out.next();
        }
        assertEquals(0, start.waitFor());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        new ProcessBuilder("kill", smbd).start().waitFor();
    }

    @Before
    public void setUp() throws Exception {
        // the app's loopback proxy lives for the process, with the first provider's context: a test
        // has an app of its own, so it gets a proxy of its own too
        java.lang.reflect.Field proxy = SmbMediaProvider.class.getDeclaredField("proxyServer");
        proxy.setAccessible(true);
        // The old proxy is stopped through its running flag before its reference is cleared, so it
        // does not outlive its test.
        if (proxy.get(null) != null) ((HttpProxyServer) proxy.get(null)).running = false;
        proxy.set(null, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The server path puts the chosen port and the share name "photos" together, and the user
        // and password match the arguments given to the start script.
        prefs.edit().putInt("pref_select_photosource", 2).putString("pref_smb_serverpath", "127.0.0.1:" + port + "/photos")
                .putString("pref_smb_username", "photos").putString("pref_smb_password", "secret")
                .putString("pref_stayduration", "1000").commit();
        // Wi-Fi starts on in every test, because the last test shows the source reporting nothing
        // without it.
        Launcher.wifi(true);
    }

    private void start() {
        controller = Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class).setup();
        activity = controller.get();
        view = Launcher.view(activity);
        Launcher.run(view, 0);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        if (controller != null) SlideshowTest.stopLoader(controller);
    }

    /** The widths of the photos loaded so far, in order, a batch (one walk of the share) each. */
    private static List<List<Integer>> walks() {
        List<List<Integer>> walks = new ArrayList<List<Integer>>();
        List<Integer> walk = null;
        for (String line : SlideshowTest.log("loaded photo null ")) {
            // For "loaded photo null 404x300" the prefix is 18 characters long, so the text from
            // index 18 up to the 'x' parses to 404.
            int width = Integer.parseInt(line.substring("loaded photo null ".length(), line.indexOf('x')));
            // Each batch holds five entries because the share has five photos, so 12 log lines
            // give batches of 5, 5 and 2.
            if (walk == null || walk.size() == 5) walks.add(walk = new ArrayList<Integer>());
            walk.add(width);
        }
        return walks;
    }

    private List<List<Integer>> playUntilWalks(int count) throws Exception {
        start();
        SlideshowTest.awaitFirstScene(view);
        // The loop runs until more than count batches exist, so the first count batches are
        // complete; it is capped at 20000 rounds of 16 frames, and subList throws if that cap is
        // reached first.
        for (int i = 0; i < 20000 && walks().size() <= count; i++) Launcher.frames(view, 16);
        return walks().subList(0, count);
    }

    @Test
    public void thePhotosOfTheShareShowWalkingItsFoldersInListOrder() throws Exception {
        List<List<Integer>> walks = playUntilWalks(3);
        // The first walk is compared as a set because its order is not fixed, while later walks
        // must repeat it exactly.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(400, 402, 404, 406, 408)), new HashSet<Integer>(walks.get(0)));
        assertEquals(walks.get(0), walks.get(1));
        assertEquals(walks.get(0), walks.get(2));
    }

    @Test
    public void shuffleOrderChangesTheWalk() throws Exception {
        prefs.edit().putString("pref_smb_ordering", "1").commit();
        List<List<Integer>> walks = playUntilWalks(4);
        assertEquals(new HashSet<Integer>(walks.get(0)), new HashSet<Integer>(walks.get(3)));
        // The shuffled walks keep the same photos, yet at least one of the three later walks must
        // differ from the first; the message prints all the walks.
        assertTrue(walks.toString(), !walks.get(0).equals(walks.get(1)) || !walks.get(0).equals(walks.get(2))
                || !walks.get(0).equals(walks.get(3)));
    }

    @Test
    public void aVideoOnTheSharePlaysThroughTheLoopbackProxy() throws Exception {
        prefs.edit().putBoolean("pref_smb_video_file", true).commit();
        start();
        SlideshowTest.awaitFirstScene(view);
        for (int i = 0; i < 20000 && SlideshowTest.log("playing http").isEmpty(); i++) Launcher.frames(view, 16);
        String video = SlideshowTest.log("playing http").get(0).substring("playing ".length());
        // The share path appears in the URL with its slashes encoded as %2F.
        assertTrue(video, video.startsWith("http://127.0.0.1:") && video.endsWith("photos%2FHoliday%2Fclip.mp4"));
        boolean ranged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceMediaPlayer")) {
            // A 206 answer covering all 4096 bytes shows that a ranged read was served through the
            // proxy.
            ranged |= item.msg.equals("read " + video + ": 206, 4096 bytes");
        }
        assertTrue(ranged);
    }

    @Test
    public void aWrongPasswordOrNoWifiLeavesNothingToShowAndTheAppRuns() throws Exception {
        prefs.edit().putString("pref_smb_password", "wrong").commit();
        start();
        // With a wrong password nothing is rendered, so this polls in real time, for at most 500
        // sleeps of 10 ms.
        for (int i = 0; i < 500 && SlideshowTest.log("no photos").isEmpty(); i++) Thread.sleep(10);
        assertFalse(SlideshowTest.log("no photos").isEmpty());
        Launcher.frames(view, 10000);
        assertTrue(SlideshowTest.log("scene").isEmpty());
        assertFalse(activity.isFinishing());

        prefs.edit().putString("pref_smb_password", "secret").commit();
        // A fresh provider with the right password has photos while Wi-Fi is on, then reports none
        // and returns null once Wi-Fi is off.
        SmbMediaProvider source = new SmbMediaProvider(RuntimeEnvironment.getApplication());
        assertTrue(source.hasMore());
        Launcher.wifi(false);
        assertFalse(source.hasMore());
        assertEquals(null, source.nextPhoto(1280, 720));
    }
}
