/*
 * Plays the slideshow activity under Robolectric over photos, videos and music written into a
 * temporary folder and registered through MediaStoreProvider. It checks order, timing, pausing,
 * scenes, effects, video and music from the lines MasterRenderer, VideoTexture and
 * PhotoAlbumMusicPlayer write to the log. start() stores preferences, registers the media, builds
 * the activity and calls the renderer's surface callbacks at 1280x720 by hand. The loader runs on
 * its own thread in real time, so waits sleep and poll the log, while scene lengths are measured
 * on SystemClock.uptimeMillis as frames are drawn. Several helpers read private renderer fields by
 * reflection; loadedWidths and stopLoader are static so PicasaTest can play its feed the same way.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.gmail.ek9852.photoalbum.lite.stubs.MediaStoreProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    /**
     * A fresh folder for each test; start() registers the media store over it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SharedPreferences prefs;
    private PhotoAlbumGLSurfaceViewActivity activity;
    private org.robolectric.android.controller.ActivityController<PhotoAlbumGLSurfaceViewActivity> controller;
    /**
     * Obtained through Launcher.view; its renderer is the MasterRenderer whose private fields the
     * helpers read.
     */
    private PhotoGLSurfaceView view;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Writes a photo taken at the given second, and returns its media-store id (files are indexed in name order). */
    private void photo(String path, int width, int height, long takenSecond) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        // The modification time in milliseconds is the taken time, so takenSecond 3000 sorts after
        // 2000 in latest-first order.
        f.setLastModified(takenSecond * 1000);
    }

    private void start() {
        // the tests of one scene play CleanRenderer unless they pick another
        if (!prefs.contains("pref_scenes")) {
            prefs.edit().putStringSet("pref_scenes", Collections.singleton("CleanRenderer")).commit();
        }
        // Runs after the test has written its files, so the store sees them all; the expected URIs
        // in the tests give ids in file name order.
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), tmp.getRoot());
        Launcher.playMedia();
        controller = Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class).setup();
        activity = controller.get();
        view = Launcher.view(activity);
        // The surface callbacks are called by hand, as a GL thread would call them;
        // aLostContextGetsAFreshSceneOverTheSameBatch calls them a second time.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 1280, 720);
    }

    static List<String> log(String prefix) {
        List<String> lines = new ArrayList<String>();
        // The result holds all MasterRenderer lines followed by all VideoTexture lines, so order
        // is kept within a tag but not across the two.
        List<ShadowLog.LogItem> items = new ArrayList<ShadowLog.LogItem>(ShadowLog.getLogsForTag(MasterRenderer.TAG));
        items.addAll(ShadowLog.getLogsForTag("VideoTexture"));
        for (ShadowLog.LogItem item : items) {
            // Matching is by prefix, so "scene" also matches "scene X finished" lines, not only
            // "scene X shows" lines.
            if (item.msg.startsWith(prefix)) lines.add(item.msg);
        }
        return lines;
    }

    private BaseRenderer scene() throws Exception {
        // Reads MasterRenderer's private scene field to get the scene now playing.
        java.lang.reflect.Field sceneField = MasterRenderer.class.getDeclaredField("scene");
        sceneField.setAccessible(true);
        return (BaseRenderer) sceneField.get(view.renderer);
    }

    private void awaitFirstScene() throws Exception {
        awaitFirstScene(view);
    }

    /** Plays the slideshow of the chosen source until it has loaded count items; their widths, in order. */
    static List<Integer> loadedWidths(int count) throws Exception {
        // Builds its own activity without start(), so it plays whatever source and preferences the
        // caller stored, such as PicasaTest's feed.
        org.robolectric.android.controller.ActivityController<PhotoAlbumGLSurfaceViewActivity> controller =
                Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class).setup();
        PhotoGLSurfaceView view = Launcher.view(controller.get());
        Launcher.run(view, 0);
        List<Integer> widths = new ArrayList<Integer>();
        // Up to 3000 rounds of 5 ms real sleep plus 16 ms of frames. The widths are rebuilt from
        // the whole log each round, so the list always holds every load so far, in order.
        for (int i = 0; i < 3000 && widths.size() < count; i++) {
            Thread.sleep(5);
            Launcher.frames(view, 16);
            widths.clear();
            for (String line : SlideshowTest.log("loaded ")) {
                // Parses the number between the last space and the last 'x'; for example, a line
                // ending in " 402x300" gives 402.
                widths.add(Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1, line.lastIndexOf('x'))));
            }
        }
        SlideshowTest.stopLoader(controller);
        // subList throws IndexOutOfBoundsException if fewer than count items loaded before the
        // rounds ran out, which fails the caller.
        return widths.subList(0, count);
    }

    /** Pauses the slideshow as the activity's pause does, and waits for its loader to stop. */
    static void stopLoader(org.robolectric.android.controller.ActivityController<PhotoAlbumGLSurfaceViewActivity> controller)
            throws Exception {
        // The thread is taken before the pause so that this same thread can be interrupted and
        // joined afterwards, for up to 10 s, and stops writing to the log before the next test.
        java.lang.reflect.Field loader = MasterRenderer.class.getDeclaredField("loader");
        loader.setAccessible(true);
        Thread thread = (Thread) loader.get(Launcher.view(controller.get()).renderer);
        controller.pause();
        // Null when no loader was started.
        if (thread != null) {
            thread.interrupt();
            thread.join(10000);
        }
    }

    /** Waits, in real time, for the loader's first batch to become the first scene. */
    static void awaitFirstScene(PhotoGLSurfaceView view) throws Exception {
        // Up to 500 rounds of 10 ms real sleep and 16 ms of frames. Exactly one scene line must
        // exist afterwards, so a second scene starting during the wait fails the test.
        for (int i = 0; i < 500 && log("scene").isEmpty(); i++) {
            Thread.sleep(10);
            Launcher.frames(view, 16);
        }
        assertEquals(1, log("scene").size());
        // the loader runs in real time: let it have the next batch ready, as it has on a device
        java.lang.reflect.Field loaded = MasterRenderer.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // loaded holds the batches the loader has finished. The test polls it for up to five
        // seconds without drawing frames, so the scene clock does not move while it waits.
        java.util.Queue<?> queue = (java.util.Queue<?>) loaded.get(view.renderer);
        for (int i = 0; i < 500 && queue.isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    /** Draws frames until a scene finishes; returns the time of the clock that took. */
    private long untilFinished(long limit) {
        return untilFinished("CleanRenderer", limit);
    }

    private long untilFinished(String scene, long limit) {
        // Measured on the uptime clock the test controls, not on wall time. When the limit passes
        // without a finish line it still returns, and the callers' range checks or log checks
        // report the failure.
        long start = SystemClock.uptimeMillis();
        while (log("scene " + scene + " finished").isEmpty() && SystemClock.uptimeMillis() - start < limit) {
            Launcher.frames(view, 16);
        }
        return SystemClock.uptimeMillis() - start;
    }

    /** Waits until the GL thread has run what the view queued. */
    private void awaitGlThread() throws InterruptedException {
        // queueEvent runs the countdown on the GL thread after anything queued before it, so a
        // successful await means a tap's handling has already run there.
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void tap(long downTime) {
        // Only an ACTION_DOWN at (10, 10) is sent; the tests expect this alone to toggle pause.
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.onTouchEvent(down);
    }

    private boolean systemUiShown() {
        // The UI counts as shown when the low-profile flag is clear; while the slideshow plays the
        // flag is expected to be set.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0;
    }

    /** A 400-wide JPEG whose Exif directory holds one short tag with the value 6. */
    private static byte[] exifJpeg(int width, int tag) throws Exception {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // Encodes a plain JPEG of the given width and 300 high, then builds a copy with the app1
        // bytes below spliced in.
        ImageIO.write(new BufferedImage(width, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] plain = jpeg.toByteArray();
        // Only the tag number varies, written high byte first; the other bytes are the same for
        // every call.
        byte[] app1 = {(byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, (byte) (tag >> 8), (byte) tag, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        // after SOI and the JFIF segment
        int at = 4 + ((plain[4] & 0xff) << 8 | plain[5] & 0xff);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The new segment goes between the first at bytes and the rest, leaving the rest of the
        // encoded image as it was.
        out.write(plain, 0, at);
        out.write(app1);
        out.write(plain, at, plain.length - at);
        return out.toByteArray();
    }

    @Test
    public void aPhotoTurnedByItsExifOrientationDoesNotTurnTheNextOne() throws Exception {
        // One decoder instance decodes both streams, so any orientation kept from the first decode
        // would show in the second.
        ExifBitmapDecoder decoder = new ExifBitmapDecoder();
        android.graphics.Bitmap turned = decoder.decodeFromStreamScaled(new java.io.ByteArrayInputStream(exifJpeg(400, 0x0112)), 2000, 2000);
        // The 400x300 image comes back 300 wide, meaning width and height were swapped.
        assertEquals(300, turned.getWidth());
        // the next photo's directory has no orientation tag (0x0100 is its width)
        android.graphics.Bitmap upright = decoder.decodeFromStreamScaled(new java.io.ByteArrayInputStream(exifJpeg(402, 0x0100)), 2000, 2000);
        assertEquals(402, upright.getWidth());
    }

    @Test
    public void slideshowShowsEachPhotoLatestFirstThenTheNextBatchInAFreshScene() throws Exception {
        // Taken times 1000, 3000 and 2000 give the latest-first order b, c, a; the text file must
        // not be loaded at all.
        photo("Camera/a.png", 400, 300, 1000);
        photo("Camera/b.png", 300, 400, 3000);
        photo("Camera/c.png", 640, 360, 2000);
        File text = new File(tmp.getRoot(), "Camera/readme.txt");
        java.nio.file.Files.write(text.toPath(), "not a photo".getBytes("UTF-8"));
        prefs.edit().putString("pref_stayduration", "2000").commit();
        start();
        awaitFirstScene();
        // ids follow the names: a 1, b 2, c 3; latest taken first is b, c, a
        assertEquals("scene CleanRenderer shows content://media/external/file//2 content://media/external/file//3"
                + " content://media/external/file//1", log("scene").get(0));
        BaseRenderer scene = scene();
        // The nine slots repeat the three photos: slot i holds photos[i % 3], so slot 4 holds
        // photos[1], and every slot must have a texture.
        for (int i = 0; i < 9; i++) {
            assertNotEquals("slot " + i + " has its texture", 0, scene.textures[i]);
            assertEquals(scene.photos[i % 3], scene.photos[i]);
        }
        long took = untilFinished(120000);
        // nine transitions, each after the stay and one second, end the scene's pass
        assertTrue("finished after " + took, took >= 9 * 2000 + 10090 && took <= 9 * 2000 + 10090 + 300);
        // One more frame starts the next batch. Its scene line is the second one and lists the
        // same three photos as the first.
        Launcher.frames(view, 16);
        assertEquals(2, log("scene CleanRenderer shows").size());
        assertEquals(log("scene").get(0), log("scene CleanRenderer shows").get(1));
    }

    @Test
    public void oldestFirstOverTheChosenAlbumOnly() throws Exception {
        photo("Holiday/a.png", 400, 300, 3000);
        photo("Holiday/b.png", 400, 300, 1000);
        photo("Pets/c.png", 400, 300, 2000);
        // Uses the same album key as SettingsTest: the hashCode of the lower-cased absolute path,
        // as a decimal string.
        String holiday = String.valueOf(new File(tmp.getRoot(), "Holiday").getAbsolutePath().toLowerCase().hashCode());
        // With ordering 1 and only Holiday selected, c in Pets is left out, and b (taken 1000, id
        // 2) comes before a (taken 3000, id 1).
        prefs.edit().putString("pref_localalbum_ordering", "1").putBoolean("pref_localalbumall", false)
                .putStringSet("pref_localalbumselected", Collections.singleton(holiday)).commit();
        start();
        awaitFirstScene();
        assertEquals("scene CleanRenderer shows content://media/external/file//2 content://media/external/file//1",
                log("scene").get(0));
    }

    @Test
    public void stayDurationSetsHowLongEachPhotoStays() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        prefs.edit().putString("pref_stayduration", "8000").commit();
        start();
        awaitFirstScene();
        long took = untilFinished(200000);
        // With an 8000 ms stay: 72000 + 10090 gives 82090, up to 82390 ms.
        assertTrue("finished after " + took, took >= 9 * 8000 + 10090 && took <= 9 * 8000 + 10090 + 300);
    }

    @Test
    public void tapPausesWithTheClockFrozenAndTapAgainResumes() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        prefs.edit().putString("pref_stayduration", "2000").commit();
        start();
        awaitFirstScene();
        assertFalse(systemUiShown());
        // 5000 ms of frames play before the pause, so 5000 ms less remains after the resume.
        Launcher.frames(view, 5000);

        tap(SystemClock.uptimeMillis());
        awaitGlThread();
        // Paused, the view renders only when dirty and the system UI is shown.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        assertTrue(systemUiShown());
        // frames drawn while paused (as a redraw would) do not move the scene on
        for (int i = 0; i < 600; i++) {
            // Each step advances the main looper clock by 16 ms and draws a frame, about 9.6 s in
            // all, none of which may count toward the scene.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            view.renderer.onDrawFrame(null);
        }

        tap(SystemClock.uptimeMillis());
        awaitGlThread();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
        assertFalse(systemUiShown());
        long took = untilFinished(120000);
        // 9 * 2000 + 10090 - 5000 = 23090 ms is expected, with 100 ms early and 300 ms late
        // allowed.
        long expected = 9 * 2000 + 10090 - 5000;
        assertTrue("finished after " + took, took >= expected - 100 && took <= expected + 300);
    }

    @Test
    public void withNoPhotosTheSlideshowKeepsWaiting() throws Exception {
        start();
        // Waits up to two seconds of real time for the loader to report that there are no photos.
        for (int i = 0; i < 200 && log("no photos").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse(log("no photos").isEmpty());
        // 30 s of frames must start no scene, and must neither finish the activity nor leave the
        // view without a renderer.
        Launcher.frames(view, 30000);
        assertTrue(log("scene").isEmpty());
        assertFalse(activity.isFinishing());
        assertNotEquals(null, view.renderer);
    }

    private void video(String path, long takenSecond) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // 16 zero bytes under a video name; the modification time sets the taken time, as it does
        // for photos.
        java.nio.file.Files.write(f.toPath(), new byte[16]);
        f.setLastModified(takenSecond * 1000);
    }

    @Test
    public void aVideoPlaysInItsSlotAndStopsBeforeTheSceneMovesOn() throws Exception {
        // The video, taken at 2000, is the latest item and has id 1 by name order. It must be
        // logged as playing and then as stopped before the scene ends.
        video("Camera/a.mp4", 2000);
        photo("Camera/b.png", 400, 300, 1000);
        prefs.edit().putString("pref_stayduration", "2000").commit();
        start();
        awaitFirstScene();
        untilFinished(120000);
        assertTrue(log("playing").contains("playing content://media/external/file//1"));
        assertFalse(log("video stopped").isEmpty());
    }

    @Test
    public void withVideoOffTheVideoShowsAsItsStill() throws Exception {
        video("Camera/a.mp4", 2000);
        // With video off, the video is still listed in the scene as its only item, but no
        // "playing" line may appear.
        prefs.edit().putString("pref_stayduration", "2000").putBoolean("pref_video", false).commit();
        start();
        awaitFirstScene();
        untilFinished(120000);
        assertTrue(log("playing").isEmpty());
        assertEquals("scene CleanRenderer shows content://media/external/file//1", log("scene").get(0));
    }

    @Test
    public void theChosenSourceIsTheOneLoaded() {
        // The index is the stored source code: 0 local, 1 Flickr, 2 SMB, 3 UPnP, 4 Picasa, 5
        // Instagram.
        Class<?>[] sources = {LocalMediaProvider.class, FlickrPhotoSource.class, SmbMediaProvider.class,
                UpnpMediaProvider.class, PicasaPhotoSource.class, InstagramMediaProvider.class};
        for (int code = 0; code < sources.length; code++) {
            prefs.edit().putInt("pref_select_photosource", code).commit();
            assertEquals("source " + code, sources[code],
                    MasterRenderer.createSource(RuntimeEnvironment.getApplication()).getClass());
        }
    }

    @Test
    public void unpluggingPowerEndsAScreenSaverRun() {
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), tmp.getRoot());
        // With screen_mode true, the power-disconnect broadcast must finish the activity; without
        // it the activity keeps running.
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(),
                PhotoAlbumGLSurfaceViewActivity.class).putExtra("screen_mode", true);
        activity = Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_POWER_DISCONNECTED));
        // Idling delivers the broadcast to the activity's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLostContextGetsAFreshSceneOverTheSameBatch() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        start();
        awaitFirstScene();
        Launcher.frames(view, 3000);
        BaseRenderer before = scene();
        // 3000 ms into the first scene, the surface callbacks run again with a portrait size.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 720, 1280);
        Launcher.frames(view, 16);
        BaseRenderer after = scene();
        // A new scene object over the same batch is expected, sized to the new 720 width, with its
        // textures made again and no new scene line logged.
        assertNotEquals(before, after);
        assertEquals(before.photos[0], after.photos[0]);
        assertEquals(720, after.viewWidth);
        assertNotEquals(0, after.textures[0]);
        assertEquals(1, log("scene").size());
    }

    /** Plays a batch of three photos in the one scene picked: it finishes, and the next batch comes in a fresh one. */
    private BaseRenderer playsItsBatchThenAFreshOne(String name, int slots) throws Exception {
        // Three photos taken at 1000, 2000 and 3000; a 1000 ms stay keeps the scene short.
        photo("Camera/a.png", 400, 300, 1000);
        photo("Camera/b.png", 300, 400, 2000);
        photo("Camera/c.png", 640, 360, 3000);
        prefs.edit().putString("pref_stayduration", "1000").putStringSet("pref_scenes", Collections.singleton(name)).commit();
        start();
        awaitFirstScene();
        BaseRenderer first = scene();
        assertEquals(name, first.getClass().getSimpleName());
        // The scene's slot count: 9 for most scenes, 8 for VintageBrushRenderer.
        assertEquals(slots, first.photos.length);
        untilFinished(name, 300000);
        assertFalse("scene " + name + " finished", log("scene " + name + " finished").isEmpty());
        // One frame after the finish starts the next batch, which must be a new scene object with
        // its own shows line.
        Launcher.frames(view, 16);
        assertEquals(2, log("scene " + name + " shows").size());
        assertNotEquals(first, scene());
        return first;
    }

    @Test
    public void fashionLinePlaysItsBatchAndFinishes() throws Exception {
        playsItsBatchThenAFreshOne("FashionLineRenderer", 9);
    }

    @Test
    public void doodlePlaysItsBatchAndFinishes() throws Exception {
        playsItsBatchThenAFreshOne("DoodleRenderer", 9);
    }

    @Test
    public void slideProjectorPlaysItsBatchWithColourCurvesAndFinishes() throws Exception {
        BaseRenderer scene = playsItsBatchThenAFreshOne("SlideProjectorRenderer", 9);
        // Reads SlideProjectorRenderer's private imageProgram and, from it, ColorCurvesRenderer's
        // curveTextures; every curve must have a texture.
        java.lang.reflect.Field program = SlideProjectorRenderer.class.getDeclaredField("imageProgram");
        program.setAccessible(true);
        java.lang.reflect.Field curves = ColorCurvesRenderer.class.getDeclaredField("curveTextures");
        curves.setAccessible(true);
        int[] textures = (int[]) curves.get(program.get(scene));
        assertEquals(ColorCurvesRenderer.curveCount, textures.length);
        for (int texture : textures) assertNotEquals(0, texture);
    }

    @Test
    public void verticalStripsPlaysItsBatchAndWaitsForAVideosEnd() throws Exception {
        // Adds a fourth item, a video taken latest at 4000 with id 4 by name order; the scene must
        // play it and then stop it.
        video("Camera/d.mp4", 4000);
        playsItsBatchThenAFreshOne("VerticalStripsRenderer", 9);
        assertTrue(log("playing").contains("playing content://media/external/file//4"));
        assertFalse(log("video stopped").isEmpty());
    }

    @Test
    public void vintageBrushPlaysABatchOfEightAndFinishes() throws Exception {
        playsItsBatchThenAFreshOne("VintageBrushRenderer", 8);
    }

    @Test
    public void withNoScenePickedEverySceneTakesItsTurn() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        // An empty set means no scene is picked. Every name in ScenesPicker.SCENES must then play
        // once in turn, followed by CleanRenderer again.
        prefs.edit().putString("pref_stayduration", "1000").putStringSet("pref_scenes", Collections.<String>emptySet()).commit();
        start();
        awaitFirstScene();
        // Waits for each scene's finish in SCENES order, drawing one more frame so the next scene
        // starts.
        for (String name : ScenesPicker.SCENES) {
            untilFinished(name, 300000);
            Launcher.frames(view, 16);
        }
        List<String> shown = new ArrayList<String>();
        for (String line : log("scene")) {
            // Keeps only the shows lines for the one photo and takes the second word, the scene's
            // class name.
            if (line.endsWith(" shows content://media/external/file//1")) shown.add(line.split(" ")[1]);
        }
        assertEquals(java.util.Arrays.asList("CleanRenderer", "FashionLineRenderer", "DoodleRenderer",
                "SlideProjectorRenderer", "VerticalStripsRenderer", "VintageBrushRenderer", "BrushRenderer",
                "SplatterRenderer", "CleanRenderer"), shown);
    }

    @Test
    public void brushPlaysItsBatchAndFinishes() throws Exception {
        playsItsBatchThenAFreshOne("BrushRenderer", 9);
    }

    @Test
    public void splatterPlaysItsBatchAndFinishes() throws Exception {
        playsItsBatchThenAFreshOne("SplatterRenderer", 9);
    }

    @Test
    public void theChosenEffectRunsFromStartToDoneBetweenTwoScenes() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        prefs.edit().putString("pref_stayduration", "1000")
                .putStringSet("pref_scene_to_scene", Collections.singleton("FadeEffect")).commit();
        start();
        awaitFirstScene();
        untilFinished(300000);
        // After the first scene finishes, exactly one effect line, its start, has been logged.
        assertEquals(Collections.singletonList("effect FadeEffect starts"), log("effect"));
        // The scene in place when the effect starts must still be the scene once the effect is
        // done.
        BaseRenderer next = scene();
        long started = SystemClock.uptimeMillis();
        for (int i = 0; i < 20000 && log("effect").size() < 2; i++) Launcher.frames(view, 16);
        // the effect runs its whole length, then the next scene goes on
        assertTrue(SystemClock.uptimeMillis() - started >= MasterRenderer.EFFECT_MS);
        assertEquals("effect FadeEffect done", log("effect").get(1));
        assertEquals(next, scene());
        // The effect must start again at the next change of scene.
        for (int i = 0; i < 20000 && log("effect").size() < 3; i++) Launcher.frames(view, 16);
        assertEquals("effect FadeEffect starts", log("effect").get(2));
    }

    @Test
    public void scenesPickedFromTheSettingsPlayInTurn() throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        PhotoAlbumSettings settings = Robolectric.buildActivity(PhotoAlbumSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Clicking pref_select_scenes starts ScenesPicker with request code 10.
        fragment.findPreference("pref_select_scenes").performClick(fragment.getPreferenceScreen());
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        ScenesPicker picker = Robolectric.buildActivity(ScenesPicker.class, started.intent).setup().get();
        android.widget.ListView list = picker.getListView();
        // The rows are found by their index in SCENES. Once the picks are stored, pref_scenes
        // exists, so start() keeps them instead of storing CleanRenderer.
        for (String name : new String[] {"DoodleRenderer", "SplatterRenderer"}) {
            int row = java.util.Arrays.asList(ScenesPicker.SCENES).indexOf(name);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        prefs.edit().putString("pref_stayduration", "1000").commit();
        start();
        awaitFirstScene();
        untilFinished("DoodleRenderer", 300000);
        untilFinished("SplatterRenderer", 300000);
        // 2000 ms after the second scene finishes, the first picked scene must have started again.
        Launcher.frames(view, 2000);
        List<String> shown = new ArrayList<String>();
        for (String line : log("scene")) {
            if (line.contains(" shows ")) shown.add(line.split(" ")[1]);
        }
        assertEquals(java.util.Arrays.asList("DoodleRenderer", "SplatterRenderer", "DoodleRenderer"), shown);
    }

    private static List<String> tracks() {
        List<String> played = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhotoAlbumMusicPlayer")) {
            // Strips the 8-character "playing " prefix, leaving the track URI.
            if (item.msg.startsWith("playing ")) played.add(item.msg.substring(8));
        }
        return played;
    }

    private static String track(long id) {
        return "content://media/external/audio/media/" + id;
    }

    private static android.media.AudioManager audio() {
        return (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    /** A photo and three tracks, ids 1 for the photo and 2, 3, 4 for a, b, c, with music on. */
    private void photoAndMusic(int type, String stored) throws Exception {
        photo("Camera/a.png", 400, 300, 1000);
        // The tracks are written with the video helper at time 0. The playlist mix.m3u lists a and
        // c, that is tracks 2 and 4.
        for (String name : new String[] {"a", "b", "c"}) video("Music/" + name + ".mp3", 0);
        java.nio.file.Files.write(new File(tmp.getRoot(), "Music/mix.m3u").toPath(), "a.mp3\nc.mp3\n".getBytes("UTF-8"));
        // The type is 0 for all music, 1 for a single track and 2 for a playlist, as the tests
        // below use it; stored is that track's or playlist's URI, or null.
        prefs.edit().putString("pref_stayduration", "2000").putBoolean("pref_backgroundmusic_enable", true)
                .putInt("pref_backgroundmusic_type", type).putString("pref_backgroundmusic", stored).commit();
    }

    @Test
    public void allMusicPlaysTrackAfterTrackAndPausesWithTheSlideshow() throws Exception {
        photoAndMusic(0, null);
        start();
        awaitFirstScene();
        // One track must be playing by the time the first scene is up.
        assertEquals(1, tracks().size());
        assertTrue(audio().isMusicActive());
        // After 5100 ms of frames, a second, different track must have started.
        Launcher.frames(view, 5100);
        assertEquals(2, tracks().size());
        assertNotEquals(tracks().get(0), tracks().get(1));

        tap(SystemClock.uptimeMillis());
        awaitGlThread();
        assertFalse(audio().isMusicActive());
        // While paused, 600 steps of 16 ms must start no new track.
        for (int i = 0; i < 600; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        assertEquals(2, tracks().size());
        tap(SystemClock.uptimeMillis());
        awaitGlThread();
        assertTrue(audio().isMusicActive());

        // Reads the renderer's private music player to reach the MediaPlayer already queued as the
        // next track.
        java.lang.reflect.Field music = MasterRenderer.class.getDeclaredField("music");
        music.setAccessible(true);
        MusicPlayer player = (MusicPlayer) music.get(view.renderer);
        android.media.MediaPlayer queued = player.player.nextPlayer;
        assertTrue(queued != null);
        // Ending the activity must release the current player and also the queued one, whose
        // shadow state becomes END.
        controller.pause().stop().destroy();
        // the activity's end releases the player, and the track queued after this one
        assertFalse(player.player.isPrepared());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(queued).getState());
    }

    @Test
    public void aSingleTrackPlaysAlone() throws Exception {
        // Single-track type with track 3 (b): every played track must be that one, and it must
        // play at least three times in 16 s.
        photoAndMusic(1, track(3));
        start();
        awaitFirstScene();
        Launcher.frames(view, 16000);
        assertTrue(tracks().size() >= 3);
        assertEquals(Collections.singleton(track(3)), new java.util.HashSet<String>(tracks()));
    }

    @Test
    public void aPlaylistPlaysOnlyItsTracks() throws Exception {
        // Playlist 1 is mix.m3u, so only tracks 2 and 4 may play.
        photoAndMusic(2, "content://media/external/audio/playlists/1/members");
        start();
        awaitFirstScene();
        Launcher.frames(view, 16000);
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(track(2), track(4))),
                new java.util.HashSet<String>(tracks()));
    }

    private int pressVolumeKey(int keyCode) {
        // Sends the key straight to the activity and returns the music stream volume afterwards.
        activity.onKeyDown(keyCode, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        return audio().getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
    }

    @Test
    public void theVolumeKeysChangeTheMusicVolumeWhileMusicPlays() throws Exception {
        photoAndMusic(0, null);
        start();
        awaitFirstScene();
        audio().setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        // While music plays, up and down move the volume one step from 5.
        assertEquals(6, pressVolumeKey(android.view.KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(5, pressVolumeKey(android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
        Launcher.frames(view, 1000);
        tap(SystemClock.uptimeMillis());
        awaitGlThread();
        // Once the tap has paused the slideshow and its music, volume up must leave the volume at
        // 5.
        assertEquals(5, pressVolumeKey(android.view.KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** A video a (id 1, playing for the given time) and a photo b; returns the video's player once it plays. */
    private android.media.MediaPlayer playVideoAmongPhotos(int videoMs) throws Exception {
        video("Camera/a.mp4", 2000);
        photo("Camera/b.png", 400, 300, 1000);
        prefs.edit().putString("pref_stayduration", "2000").commit();
        start();
        // Gives the video at id 1 the requested duration in the media player's shadow.
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.net.Uri.parse("content://media/external/file//1")), new ShadowMediaPlayer.MediaInfo(videoMs, 0));
        awaitFirstScene();
        java.lang.reflect.Field player = VideoTexture.class.getDeclaredField("player");
        player.setAccessible(true);
        // Draws frames until the video is logged as playing, then reads VideoTexture's private
        // player from the renderer's current video.
        for (int i = 0; i < 2000 && log("playing").isEmpty(); i++) Launcher.frames(view, 16);
        return (android.media.MediaPlayer) player.get(view.renderer.getVideo());
    }

    @Test
    public void aVideoPlaysMutedAndTheSceneWaitsForItsEnd() throws Exception {
        android.media.MediaPlayer player = playVideoAmongPhotos(20000);
        // Without pref_videosound, the video plays with a left volume of 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        long took = untilFinished(300000);
        // five of the nine slots hold the video: each waits for its 20 s
        assertTrue("finished after " + took, took > 9 * 2000 + 10090 + 5 * 15000);
    }

    @Test
    public void withSoundAndEarlyEndTheVideoSoundsAndEndsWithItsStay() throws Exception {
        prefs.edit().putBoolean("pref_videosound", true).putBoolean("pref_video_earlyend", true).commit();
        android.media.MediaPlayer player = playVideoAmongPhotos(20000);
        // With sound on the left volume is 1. With early end the scene must finish within 1000 ms
        // of the 28090 ms base instead of waiting out the 20 s video.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        long took = untilFinished(300000);
        assertTrue("finished after " + took, took < 9 * 2000 + 10090 + 1000);
    }

    @Test
    public void aTrackOrVideoThatFailsIsSkippedAndTheSlideshowGoesOn() throws Exception {
        photoAndMusic(2, "content://media/external/audio/playlists/1/members");
        video("Camera/v.mp4", 500);
        start();
        // ids: photo 1, video 2, tracks 3 4 5; track a fails half a second in, and the video cannot be opened at all
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // Track 3 (a) gets a 5000 ms length with an error scheduled 500 ms in, and opening the
        // video at id 2 throws an IOException.
        failing.scheduleErrorAtOffset(500, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), android.net.Uri.parse(track(3))), failing);
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), android.net.Uri.parse("content://media/external/file//2")),
                new java.io.IOException("broken"));
        awaitFirstScene();
        // the player's next track is set on the GL thread: it keeps pace with the clock, as on a device
        for (int i = 0; i < 3000 && log("scene CleanRenderer finished").isEmpty(); i++) {
            // Each round advances 96 ms of frames and then waits for the GL thread, for up to 3000
            // rounds.
            Launcher.frames(view, 96);
            awaitGlThread();
        }
        assertFalse(log("scene CleanRenderer finished").isEmpty());
        // a fails half a second in, and the next track plays on
        int failed = tracks().indexOf(track(3));
        // The failed track must have another track after it in the played list, track 5 (c) must
        // have played, and music must still be active.
        assertTrue("tracks " + tracks(), failed >= 0 && failed < tracks().size() - 1);
        assertTrue(tracks().contains(track(5)));
        assertTrue(audio().isMusicActive());
    }
}
