/*
 * Host stand-in: the app runs in Robolectric, and this class does the host's part of a start.
 * Run it through Maven (see the README):
 *   mvn -q test -Dtest=Launcher -Dphotos=DIR [-Dseconds=60] [-Dscreen=slideshow|daydream|boot|settings|ACTIVITY]
 * Settings stored on the device earlier are given as -Dpref.KEY=VALUE, one each (a string set as
 * comma-separated values); they are written to the app's settings before the screen opens.
 * It registers the media store stand-in over DIR, opens the chosen screen, and prints what the
 * screen shows and the app's log. For the slideshow it plays Android's GL thread: it calls the
 * renderer's onSurfaceCreated, onSurfaceChanged and then onDrawFrame every 16 ms of the clock
 * while the view renders continuously. Playing a video or taking its thumbnail is the device's
 * work: every video here plays for three seconds and shows a grey frame, every track plays for five
 * seconds (DeviceMediaPlayer chains them as the device does).
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.gmail.ek9852.photoalbum.lite.stubs.MediaStoreProvider;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The settings the app reads as other than a String, by type. */
    private static final List<String> INTS = Arrays.asList("pref_select_photosource", "pref_backgroundmusic_type");
    private static final List<String> FLOATS = Arrays.asList("pref_brightness");
    private static final List<String> SETS = Arrays.asList("pref_localalbumselected", "pref_scenes", "pref_scene_to_scene");
    private static final List<String> BOOLEANS = Arrays.asList("pref_video", "pref_videosound", "pref_video_earlyend",
            "pref_backgroundmusic_enable", "pref_force_rotation", "pref_autostart_boot", "pref_localalbumall",
            "pref_smb_video_file", "pref_upnp_video_file", "pref_enable_picasa", "pref_picasa_wifionly",
            "pref_enable_instagram", "pref_instagram_wifionly", "pref_enable_flickr");

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        wifi(true);
        addAccounts(System.getProperty("account", ""));
        if (System.getProperty("trust") != null) trust(System.getProperty("trust"));
        storeSettings();
        String photos = System.getProperty("photos");
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), photos == null ? null : new File(photos));
        playMedia();
        String screen = System.getProperty("screen", "slideshow");
        if (screen.equals("settings")) {
            showSettings();
        } else if (screen.equals("slideshow")) {
            slideshow(null);
        } else if (screen.equals("daydream")) {
            // the system starts the app's daydream; it starts the slideshow in screen-saver mode
            PhotoAlbumDream dream = Robolectric.buildService(PhotoAlbumDream.class).create().get();
            // Called directly without attaching a window, unlike the system, which attaches the
            // dream's window before onDreamingStarted.
            dream.onDreamingStarted();
            PhotoAlbumGLSurfaceViewActivity activity = slideshow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            long now = android.os.SystemClock.uptimeMillis();
            // Only a down event is sent, where a real tap also sends ACTION_UP.
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
            System.out.println("== a touch: the slideshow " + (activity.isFinishing() ? "ends" : "goes on"));
        } else if (screen.equals("boot")) {
            // On a device only the system may send this protected broadcast; here the launcher
            // sends it itself.
            RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("== boot completed: " + (started == null ? "nothing starts" : "starts " + started));
            if (started != null) slideshow(started);
        } else {
            showScreen(screen);
        }
    }

    /** The device's Wi-Fi, connected or not (the SMB and UPnP sources need it). */
    static void wifi(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED));
        // as on a device, the last change of network stays as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Writes each -Dpref.KEY=VALUE into the default settings, typed as the app reads KEY. */
    static void storeSettings() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("pref.")) continue;
            String key = name.substring(5);
            String value = System.getProperty(name);
            try {
                if (INTS.contains(key)) {
                    editor.putInt(key, Integer.parseInt(value));
                } else if (FLOATS.contains(key)) {
                    editor.putFloat(key, Float.parseFloat(value));
                } else if (SETS.contains(key)) {
                    editor.putStringSet(key, new HashSet<>(value.isEmpty() ? Arrays.<String>asList() : Arrays.asList(value.split(","))));
                } else if (BOOLEANS.contains(key)) {
                    if (!value.equals("true") && !value.equals("false")) throw new NumberFormatException();
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                } else {
                    editor.putString(key, value);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("-D" + name + "=" + value + ": " + key + " takes "
                        + (INTS.contains(key) ? "a whole number" : FLOATS.contains(key) ? "a number" : "true or false"));
            }
        }
        editor.commit();
    }

    /**
     * The device's part for videos and music: each video of the media store plays for 3 s and has
     * a thumbnail, each track plays for 5 s.
     */
    static void playMedia() {
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(files, new String[] {"_id"},
                "media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, null)) {
            while (c != null && c.moveToNext()) {
                Uri uri = Uri.withAppendedPath(files, "/" + c.getLong(0));
                DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
                ShadowMediaMetadataRetriever.addFrame(source, 0, DeviceMediaPlayer.greyFrame());
            }
        }
        Uri tracks = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(tracks, new String[] {"_id"},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                        android.content.ContentUris.withAppendedId(tracks, c.getLong(0)));
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
    }

    /**
     * Starts the main activity with the intent and plays its slideshow for -Dseconds. -Dtv=true
     * adds a second, presentation display first; -Dmenu=ID selects an item of the options menu
     * (action_settings, action_brightness, action_rateit, action_about) before the slideshow plays.
     */
    private static PhotoAlbumGLSurfaceViewActivity slideshow(android.content.Intent intent) {
        PhotoAlbumGLSurfaceViewActivity activity =
                Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class, intent).setup().get();
        android.hardware.display.VirtualDisplay tv = null;
        if (Boolean.getBoolean("tv")) {
            android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager)
                    activity.getSystemService(android.content.Context.DISPLAY_SERVICE);
            tv = displays.createVirtualDisplay("tv", 1920, 1080, 320, null,
                    android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== second display: the phone shows "
                    + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
        }
        String menu = System.getProperty("menu");
        if (menu != null) {
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menu, "id", activity.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            android.content.Intent started = shadowOf(activity).getNextStartedActivity();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            System.out.println("== menu " + menu + ": " + (started != null ? "starts " + started
                    : dialog != null ? "shows " + dialog.getClass().getSimpleName() : "does nothing"));
            if (dialog != null) print(dialog.getWindow().getDecorView());
        }
        PhotoGLSurfaceView view = activity.presentation != null ? activity.presentation.getView() : view(activity);
        run(view, Long.parseLong(System.getProperty("seconds", "60")) * 1000);
        if (tv != null) {
            tv.release();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== second display gone: the phone shows "
                    + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
        }
        return activity;
    }

    /** The activity's slideshow view. */
    static PhotoGLSurfaceView view(PhotoAlbumGLSurfaceViewActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (PhotoGLSurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Plays the GL thread for the given time of the clock, after the surface is made. */
    static void run(PhotoGLSurfaceView view, long ms) {
        // Passes null GL10 and EGLConfig and a fixed 1280×720 surface, where GLSurfaceView passes
        // real ones and the view's own size.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, 1280, 720);
        frames(view, ms);
    }

    /** Draws a frame every 16 ms of the clock while the view renders continuously. */
    static void frames(PhotoGLSurfaceView view, long ms) {
        // Draws only in continuous mode and on this thread, where GLSurfaceView also draws after
        // requestRender in RENDERMODE_WHEN_DIRTY, and does so on its own GL thread.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (view.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                view.renderer.onDrawFrame(null);
            }
            // the photo loader runs on its own thread, in real time
            Thread.yield();
        }
    }

    /**
     * Opens one of the app's other screens by its class name and prints what it shows. Each text of
     * -Dclick (comma-separated) is then tapped as the user would, a row of its list or a button,
     * "back" being the back key, and the screen is printed again; last, the settings as stored.
     */
    @SuppressWarnings("unchecked")
    private static void showScreen(String name) throws Exception {
        Class<? extends android.app.Activity> type;
        try {
            type = (Class<? extends android.app.Activity>) Class.forName("com.gmail.ek9852.photoalbum.lite." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown screen " + name);
        }
        android.app.Activity activity = Robolectric.buildActivity(type).setup().get();
        // pickers query the media store or the network in the background
        settle();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        for (String text : System.getProperty("click", "").split(",")) {
            if (text.isEmpty()) continue;
            if (text.equals("back")) {
                activity.onBackPressed();
            } else if (!tap(activity.getWindow().getDecorView(), text)) {
                throw new IllegalArgumentException("nothing reads " + text);
            }
            // a picker's tasks run one after another, behind a search of a few seconds
            settle(4000);
            System.out.println("== " + text + (activity.isFinishing() ? ": the screen closes" : ""));
            if (!activity.isFinishing()) print(activity.getWindow().getDecorView());
        }
        if (!System.getProperty("click", "").isEmpty()) {
            System.out.println("== settings: " + new java.util.TreeMap<String, Object>(
                    PreferenceManager.getDefaultSharedPreferences(activity).getAll()));
        }
    }

    /** Taps the list row or the button below v that reads text; whether there was one. */
    private static boolean tap(android.view.View v, String text) {
        if (v.getVisibility() != android.view.View.VISIBLE) return false;
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (reads(row, text)) return list.performItemClick(row, i, list.getAdapter().getItemId(i)) || true;
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        } else if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) {
            return v.performClick() || true;
        }
        return false;
    }

    /** Whether a text view at or below v reads text. */
    private static boolean reads(android.view.View v, String text) {
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString().equals(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (reads(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static void print(android.view.View v) {
        if (v.getVisibility() != android.view.View.VISIBLE) return;
        if (v instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            android.widget.TextView t = (android.widget.TextView) v;
            String mark = t instanceof android.widget.CompoundButton
                    ? (((android.widget.CompoundButton) t).isChecked() ? "(x) " : "( ) ") : "";
            System.out.println("  " + mark + t.getText());
        }
    }

    /**
     * Opens the settings screen, clicks each preference of -Dclick (keys, comma-separated) as the
     * user would, answering a dialog with -Dchoose (an item or a button's text) and letting the
     * device's browser open what the app sends it, then lists every preference with its summary.
     */
    private static void showSettings() throws Exception {
        org.robolectric.android.controller.ActivityController<PhotoAlbumSettings> controller =
                Robolectric.buildActivity(PhotoAlbumSettings.class).setup();
        PhotoAlbumSettings activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (String key : System.getProperty("click", "").split(",")) {
            if (key.isEmpty()) continue;
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            fragment.findPreference(key).performClick(screen);
            settle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialog != shown && dialog instanceof android.app.AlertDialog) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
                choose((android.app.AlertDialog) dialog, System.getProperty("choose", ""));
            }
            signIn(controller);
            android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
            if (toast != null) System.out.println("== toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println((p.isEnabled() ? "  " : "  (off) ") + p.getTitle()
                    + (p.getSummary() == null || p.getSummary().length() == 0 ? "" : ": " + p.getSummary()));
        }
    }

    /** Lets background tasks finish and post their results, in real time. */
    static void settle() throws InterruptedException {
        settle(1000);
    }

    static void settle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Taps the dialog's list item or button that reads text. */
    static void choose(android.app.AlertDialog dialog, String text) throws InterruptedException {
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        for (int which : new int[] {android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE}) {
            android.widget.Button button = dialog.getButton(which);
            if (button != null && text.equals(button.getText().toString())) button.performClick();
        }
        settle();
    }

    /**
     * The device's browser, when the activity has opened a page in it: the user signs in there,
     * and the page leads back to the activity.
     */
    static void signIn(org.robolectric.android.controller.ActivityController<? extends android.app.Activity> controller)
            throws Exception {
        android.content.Intent started = shadowOf(controller.get()).getNextStartedActivity();
        if (started != null && android.content.Intent.ACTION_VIEW.equals(started.getAction())) {
            android.content.Intent back = browse(started.getData().toString());
            System.out.println("== browser: " + started.getData() + " -> " + back.getData());
            controller.newIntent(back);
        }
        settle();
    }

    /**
     * The device's browser: opens the page and follows its redirects, as a user who signs in and
     * allows the app would, until one leads back to the app; that intent.
     */
    static android.content.Intent browse(String url) throws java.io.IOException {
        for (int hops = 0; hops < 10 && url.startsWith("http"); hops++) {
            java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            page.setInstanceFollowRedirects(false);
            // Any answer other than a redirect fails here, where a browser would show the page.
            // After ten hops, the last http URL is returned as the intent.
            if (page.getResponseCode() / 100 != 3) {
                throw new java.io.IOException("the page " + url + " answers " + page.getResponseCode());
            }
            url = java.net.URI.create(url).resolve(page.getHeaderField("Location")).toString();
        }
        return new android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * The device's trust in a stand-in server's certificate (-Dtrust=FILE): HTTPS connections
     * trust that certificate, as a device trusts a certificate authority installed on it.
     */
    static void trust(String certificate) throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        store.load(null, null);
        try (java.io.InputStream in = new java.io.FileInputStream(certificate)) {
            store.setCertificateEntry("stand-in", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        javax.net.ssl.TrustManagerFactory trust =
                javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // Replaces the default factory for every HttpsURLConnection with one that trusts only this
        // certificate, where a device trusts an installed authority alongside the system ones.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The device's Google accounts of -Daccount (NAME:TOKEN, comma-separated), each with its token. */
    static void addAccounts(String accounts) {
        for (String account : accounts.split(",")) {
            if (account.isEmpty()) continue;
            String[] nameAndToken = account.split(":", 2);
            android.accounts.Account google = new android.accounts.Account(nameAndToken[0], "com.google");
            android.accounts.AccountManager manager = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
            shadowOf(manager).addAccount(google);
            manager.setAuthToken(google, "lh2", nameAndToken[1]);
        }
    }
}
