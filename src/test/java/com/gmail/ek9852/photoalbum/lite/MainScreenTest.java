/*
 * Exercises the main slideshow activity under Robolectric: the options menu, the brightness
 * dialog, a second display, the daydream's screen-saver mode, start at boot and the ad banner.
 * setUp registers the test MediaStoreProvider with a null argument before any activity is built.
 * Each test opens PhotoAlbumGLSurfaceViewActivity through open() and drives it with menu items,
 * input events, broadcasts and the main looper.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gmail.ek9852.photoalbum.lite.stubs.MediaStoreProvider;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        MediaStoreProvider.register(RuntimeEnvironment.getApplication(), null);
    }

    private static PhotoAlbumGLSurfaceViewActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, and a
        // null intent opens it as a plain launch.
        return Robolectric.buildActivity(PhotoAlbumGLSurfaceViewActivity.class, intent).setup().get();
    }

    @Test
    public void theMenuOpensSettingsRatesOnlyWhereAStoreIsAndShowsAbout() {
        PhotoAlbumGLSurfaceViewActivity activity = open(null);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(PhotoAlbumSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rateit));
        // No activity resolves the market intent yet, so rate-it starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        // Registering a resolver for exactly this market URI makes the second rate-it start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rateit));
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().length() > 0);
        // The legal text must match the raw resource read through AboutDialog.readRawResource.
        assertEquals(AboutDialog.readRawResource(R.raw.legal), ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
    }

    @Test
    public void brightnessIsDraggedStoredOnReleaseAndAppliedOnDismiss() {
        prefs.edit().putFloat("pref_brightness", 0.5f).commit();
        PhotoAlbumGLSurfaceViewActivity activity = open(null);
        assertEquals(0.5f, activity.getWindow().getAttributes().screenBrightness, 0f);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_brightness));
        BrightnessDialog dialog = (BrightnessDialog) ShadowDialog.getLatestDialog();
        ToggleSlider slider = (ToggleSlider) dialog.findViewById(R.id.brightness_slider);
        CheckBox auto = (CheckBox) slider.getChildAt(0);
        SeekBar bar = (SeekBar) slider.getChildAt(1);
        assertFalse(auto.isChecked());
        // A stored 0.5 becomes slider 127: 0.5 of a 0..255 range is 127.5, and the fraction is
        // dropped.
        assertEquals(127, bar.getProgress());

        // Called directly because the test has no real touch. Between start and stop the dialog
        // window follows the slider, but the preference is not written.
        slider.onStartTrackingTouch(bar);
        bar.setProgress(204);
        // 204 / 255 = 0.8.
        assertEquals(0.8f, dialog.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0.5f, prefs.getFloat("pref_brightness", 0), 0f);
        slider.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        // The write after release may finish later, so the loop polls up to 100 times, 10 ms
        // apart, before asserting.
        for (int i = 0; i < 100 && prefs.getFloat("pref_brightness", 0) == 0.5f; i++) {
            SystemClock.sleep(10);
        }
        assertEquals(0.8f, prefs.getFloat("pref_brightness", 0), 0.001f);

        auto.setChecked(true);
        // Checking auto stores -1 at once, and after dismiss the activity window takes -1 as well,
        // which means no brightness override.
        assertEquals(-1f, prefs.getFloat("pref_brightness", 0), 0f);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aSecondDisplayTakesTheSlideshowAndGivesItBack() {
        PhotoAlbumGLSurfaceViewActivity activity = open(null);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof RelativeLayout);

        // a television joins as a presentation display, as the system adds one
        android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager)
                activity.getSystemService(android.content.Context.DISPLAY_SERVICE);
        android.hardware.display.VirtualDisplay tv = displays.createVirtualDisplay("tv", 1920, 1080, 320, null,
                android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // Idling the main looper lets the display-added callback run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.presentation);
        assertTrue(activity.presentation.isShowing());
        // While the presentation shows, the activity's own content is replaced by an ImageView.
        assertTrue(content.getChildAt(0) instanceof ImageView);

        tv.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.presentation);
        // Releasing the display removes the presentation and puts the RelativeLayout back.
        assertTrue(content.getChildAt(0) instanceof RelativeLayout);
    }

    /**
     * Starting the dream must launch the activity with screen_mode true. The activity it returns
     * is open and not finishing, ready for one input to end it.
     */
    private PhotoAlbumGLSurfaceViewActivity dream() {
        PhotoAlbumDream dream = Robolectric.buildService(PhotoAlbumDream.class).create().get();
        dream.onDreamingStarted();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("screen_mode", false));
        PhotoAlbumGLSurfaceViewActivity activity = open(started);
        assertTrue(activity.isScreenMode());
        assertFalse(activity.isFinishing());
        return activity;
    }

    @Test
    public void theDaydreamStartsScreenSaverModeThatATouchOrAKeyEnds() {
        PhotoAlbumGLSurfaceViewActivity touched = dream();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN is enough to finish the activity.
        touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched.isFinishing());

        PhotoAlbumGLSurfaceViewActivity keyed = dream();
        keyed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(keyed.isFinishing());
    }

    @Test
    public void bootStartsTheSlideshowOnlyWhenAsked() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without pref_autostart_boot set, the boot broadcast starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        prefs.edit().putBoolean("pref_autostart_boot", true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhotoAlbumGLSurfaceViewActivity.class.getName(), started.getComponent().getClassName());
        // The activity started at boot must open in autostart mode.
        assertTrue(open(started).isAutostartBootup());
    }

    @Test
    public void theBannerSitsAtTheBottomAndATapPauseAsksForAnInterstitialThatNeverLoaded() {
        PhotoAlbumGLSurfaceViewActivity activity = open(null);
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        AdView banner = (AdView) layout.getChildAt(1);
        // Child 0 of the content is the RelativeLayout, whose second child is the banner, aligned
        // to the parent's bottom.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        PhotoGLSurfaceView view = Launcher.view(activity);
        // Two seconds of main-looper time pass before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long now = SystemClock.uptimeMillis();
        int dialogs = ShadowDialog.getShownDialogs().size();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(view.paused);
        assertFalse(activity.interstitialAd.isLoaded());
        // The tap pauses the view. The interstitial never loaded, so the count of shown dialogs
        // must not change.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
