/*
 * Shows the photo album in a GL surface view. It appears either in this activity with a bottom
 * banner ad or, on API 17 and later, on a presentation display found through the media router,
 * while this activity shows a placeholder image. onResume registers the router callback and calls
 * updatePresentation, which swaps presentations as the route's display changes and then calls
 * updatePhotoAlbumView to rebuild the content to match the paused flag. Intent extras can turn on
 * a screen mode, in which any key, touch or user interaction finishes the activity and a
 * power-disconnect receiver is active between onStart and onStop. The menu and key handlers open
 * the settings, brightness, rating and about screens.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.util.List;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Photo album
 * 
 */

public class PhotoAlbumGLSurfaceViewActivity extends Activity {
	/**
	 * True when the device brand starts with this prefix; on such devices the D-pad centre key
	 * opens settings.
	 */
	private static final boolean isHiSTBDevice = Build.BRAND.startsWith("HiSTBAndroid", 0);

	private PhotoGLSurfaceView photoAlbumView;
	private AdView adView;

	/**
	 * Both flags are set from intent extras in loadExtras and stay false when no extras are given.
	 */
	private boolean screenMode = false;
	private boolean autostartBootup = false;

	/**
	 * Created and loaded in onCreate with AdReloadListener receiving its ad events;
	 * showInterstitialAd shows it only once loading has finished.
	 */
	InterstitialAd interstitialAd;

	/**
	 * Builds a view intent for the store details page of the given package id and returns null
	 * when no installed activity can handle it, so callers must check the result before starting
	 * it.
	 */
	private static Intent createMarketIntent(Activity activity, String id) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		String url = "market://details?id=" + id;

		marketIntent.setData(Uri.parse(url));
		return canHandleIntent(activity, marketIntent) ? marketIntent : null;
	}

	/**
	 * Only activities in the default category count, which matches how startActivity resolves an
	 * implicit intent.
	 */
	private static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager packMan = context.getPackageManager();
		List<ResolveInfo> resolvable = packMan.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return resolvable.size() > 0;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Set activity's intent for future use
		setIntent(intent);

		// loadExtras reads getIntent(), so the stored intent must be replaced first or the old
		// extras would be read again.
		loadExtras();
	}

	private void loadExtras() {
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		// Without extras both flags keep their current values; a key that is missing from the
		// bundle reads as false.
		if (extras != null) {
			screenMode = extras.getBoolean("screen_mode");
			autostartBootup = extras.getBoolean("autostart_bootup");
		}
	}
	
	/**
	 * Each call builds a new album view and banner and replaces the whole content view;
	 * updatePhotoAlbumView calls it whenever no presentation is shown.
	 */
	private void setupAdLayout() {
		photoAlbumView = new PhotoGLSurfaceView(this.getApplication(), this);

		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// Create a RelativeLayout container that will hold a SurfaceView,
		// and set it as the content of our activity.
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner is pinned to the bottom centre, over the album view, which fills the parent.
		adViewParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		mainLayout.addView(photoAlbumView);
		mainLayout.addView(adView, adViewParam);
		setContentView(mainLayout);
		// The surface view was added first, so the banner is raised to make sure it is drawn above
		// it.
		adView.bringToFront();
	}

	// Set brightness
	final void applyBrightness() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With nothing stored the value is -1, and a negative window brightness tells the system
		// to use its own brightness setting.
		float brightness = settings.getFloat("pref_brightness", -1);

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = brightness;
		getWindow().setAttributes(layout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity, menu);
		return true;
	}

	private void rateApp() {
		// Nothing happens when no store app can open the details page.
		Intent intent = createMarketIntent(this, this.getPackageName());
		if (intent != null)
			startActivity(intent);
	}

	private void showAboutDialog() {
		AboutDialog dialog = new AboutDialog(this);
		dialog.setTitle(R.string.about_title);
		dialog.show();
	}

	private void showBrightnessDialog() {
		// Show dialog
		BrightnessDialog dialog = new BrightnessDialog(this);
		dialog.show();

		// Register dismiss listener
		dialog.setOnDismissListener(new DialogDismissListener(this));
	}

	private void openSettings() {
		// Settings
		Intent intent = new Intent(this.getBaseContext(),
				com.gmail.ek9852.photoalbum.lite.PhotoAlbumSettings.class);
		startActivity(intent);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In screen mode any key finishes the activity and is reported as handled.
		boolean handle = true;

		if (screenMode) {
			finish();
		} else {
			if (isHiSTBDevice && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				openSettings();
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				// Volume keys change the volume only while music is playing; handle stays true
				// either way, so the key is consumed even when the volume does not change.
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean musicActive = audioManager.isMusicActive();
				if (musicActive)
					audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean musicActive = audioManager.isMusicActive();
				if (musicActive)
					audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
			} else
				handle = super.onKeyDown(keyCode, event);
		}

		return handle;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case R.id.action_settings:
			openSettings();
			break;
		case R.id.action_brightness:
			showBrightnessDialog();
			break;
		case R.id.action_rateit:
			rateApp();
			break;
		case R.id.action_about:
			showAboutDialog();
			break;
		}

		// Returns true for every item id, including unknown ones.
		return true;
	}

	/**
	 * Shows the album view either on the presentation display (with a
	 * placeholder image here) or in this activity together with the ad banner.
	 */
	final void updatePhotoAlbumView() {
		// The current view is paused first because it is about to be replaced, either by the
		// presentation's view or by a new one from setupAdLayout.
		if (photoAlbumView != null) {
			photoAlbumView.onPause();
		}

		if (presentation != null) {
			// While a presentation is shown, this activity shows only a centred placeholder image
			// that keeps the screen on, and photoAlbumView then refers to the view on the other
			// display.
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.tv);
			setContentView(imageView);
			photoAlbumView = presentation.getView();
			imageView.setKeepScreenOn(true);

			// The installed view follows the paused flag, so a presentation that appears while the
			// activity is paused does not start rendering.
			if (paused) {
				photoAlbumView.onPause();
			} else {
				photoAlbumView.onResume();
			}
		} else {
			setupAdLayout();

			if (paused) {
				photoAlbumView.onPause();
			} else {
				photoAlbumView.onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!screenMode) {
			photoAlbumView.onPause();
		}
		// On API 17 and later the router callback is removed while paused, and paused makes any
		// later updatePhotoAlbumView call pause the view it installs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mediaRouter.removeCallback(mediaRouterCallback);
			paused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The callback is registered before updatePresentation so that route changes are seen
		// while resumed; updatePresentation resumes the view through updatePhotoAlbumView. Older
		// APIs simply resume the view that onCreate built.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
					mediaRouterCallback);
			paused = false;
			updatePresentation();
		} else {
			photoAlbumView.onResume();
		}
	}

	// Presentation API
	SecondaryDisplayPresentation presentation;
	/**
	 * Created once per activity and attached to every presentation that updatePresentation shows.
	 */
	private final DialogInterface.OnDismissListener presentationDismissListener = new PresentationDismissListener(
			this);
	/**
	 * Changed only on API 17 and later; updatePhotoAlbumView reads it to decide whether the view
	 * it installs is paused or resumed.
	 */
	private boolean paused;

	@TargetApi(17)
	final void updatePresentation() {
		// Get the current route and its presentation display.
		MediaRouter.RouteInfo route = mediaRouter
				.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		// No selected route, or a route with no presentation display, gives null, which means the
		// album is shown in this activity.
		Display presentationDisplay = route != null ? route
				.getPresentationDisplay() : null;

		// Drop the current presentation if the display has changed.
		if (presentation != null
				&& presentation.getDisplay() != presentationDisplay) {
			Log.i(TAG,
					"Dismissing presentation because the current route no longer "
							+ "has a presentation display.");
			presentation.dismiss();
			presentation = null;
		}

		// Show a new presentation if needed.
		if (presentation == null && presentationDisplay != null) {
			Log.i(TAG, "Showing presentation on display: "
					+ presentationDisplay);
			presentation = new SecondaryDisplayPresentation(this,
					presentationDisplay);
			presentation.setOnDismissListener(presentationDismissListener);
			// show() can throw if the display was removed after the route was queried;
			// presentation is then reset to null, so updatePhotoAlbumView falls back to the ad
			// layout in this activity.
			try {
				presentation.show();
			} catch (WindowManager.InvalidDisplayException ex) {
				Log.w(TAG,
						"Couldn't show presentation!  Display was removed in "
								+ "the meantime.", ex);
				presentation = null;
			}
		}

		// Update the contents playing in this activity.
		updatePhotoAlbumView();
	}

	/**
	 * Both router fields are set only on API 17 and later, in onCreate.
	 */
	private MediaRouter mediaRouter;
	private MediaRouter.SimpleCallback mediaRouterCallback;

	/**
	 * Registered in onStart and unregistered in onStop, both only when screenMode is set.
	 */
	private final BroadcastReceiver powerReceiver = new PowerDisconnectReceiver(this);

	static final String TAG = "PhotoAlbumGLSurfaceViewActivity";

	public void setSystemUiVisible(boolean visible) {
		// The current flags are read and written back so other system UI flags are kept and only
		// the low-profile bit changes.
		int visibility = this.getWindow().getDecorView()
				.getSystemUiVisibility();

		if (visible) {
			visibility = visibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
		} else {
			visibility = visibility | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}

		this.getWindow().getDecorView().setSystemUiVisibility(visibility);
	}

	public boolean isScreenMode() {
		return screenMode;
	}

	public boolean isAutostartBootup() {
		return autostartBootup;
	}

	@Override
	public void onUserInteraction() {
		// onUserInteraction runs before key and touch dispatch, so in screen mode the first
		// interaction of any kind finishes the activity.
		if (screenMode) {
			finish();
		} else {
			super.onUserInteraction();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		// Touches that reach the activity finish it in screen mode; otherwise default handling
		// decides.
		if (screenMode) {
			finish();
			handled = true;
		} else {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Register for ACTION_POWER_DISCONNECTED events
		if (screenMode) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

			// Register for above event
			this.registerReceiver(powerReceiver, filter);
		}
	}

	@Override
	// Sets up the view
	protected void onCreate(Bundle savedInstanceState) {
		// Set up the user interface.
		super.onCreate(savedInstanceState);

		// The interstitial starts loading at creation so it may be ready by the time
		// showInterstitialAd is called.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.setAdListener(new AdReloadListener(this));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);

		// Extras are read early because onStart and the key, touch and interaction handlers all
		// depend on screenMode.
		loadExtras();

		// On API 17 and later no layout is built here; updatePresentation, run from onResume,
		// installs either the placeholder or the ad layout. Older versions build the ad layout
		// right away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			// Get the media router service.
			mediaRouter = (MediaRouter) getSystemService(Context.MEDIA_ROUTER_SERVICE);

			mediaRouterCallback = new MediaRouteCallback(this);
		} else {
			setupAdLayout();
		}
		// Applies the stored brightness to this window at start-up.
		applyBrightness();
	}

	public void showInterstitialAd() {
		// Does nothing if the ad has not finished loading yet.
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	@Override
	public void onStop() {
		// UNREGISTER RECEIVER IF IT WAS REGISTERED
		if (screenMode) {
			this.unregisterReceiver(powerReceiver);
		}
		super.onStop();
	}
}
