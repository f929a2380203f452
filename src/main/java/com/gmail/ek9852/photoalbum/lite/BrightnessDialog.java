/*
 * Lets the user set this window's brightness with a ToggleSlider that has an auto switch, keeping
 * the choice in the default shared preferences under "pref_brightness": -1 means automatic,
 * otherwise a fraction from 0 to 1. onStart loads the switch and slider from that preference, or
 * from the system brightness when it is auto, then starts listening. A single dismiss task runs 4
 * seconds after showing and is pushed back to 2 seconds after each change.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessDialog extends Dialog implements ToggleSliderListener {

	/**
	 * The handler is bound to the thread that constructs the dialog, and the dismiss task runs
	 * there.
	 */
	protected Handler handler = new Handler();
	private ToggleSlider slider;
	private final int initialDelay = 4000;
	private final int resetDelay = 2000;
	Context context;

	private final Runnable dismissTask = new DismissRunnable(this);

	public BrightnessDialog(Context context) {
		super(context);
		this.context = context;

	}

	private void refreshAutoState() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		float brightness = prefs.getFloat("pref_brightness", -1f);

		// -1 is the marker for automatic brightness; any stored fraction turns the switch off.
		boolean auto = (brightness == -1f);

		slider.setChecked(auto);
	}

	/**
	 * Applies the given brightness to this dialog's window.
	 */
	private void setScreenBrightness(float value) {
		final WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = value;
		getWindow().setAttributes(lp);
	}

	/**
	 * Removing the pending task first keeps at most one dismiss scheduled.
	 */
	private void scheduleDismiss(int delay) {
		cancelScheduledDismiss();
		handler.postDelayed(dismissTask, delay);
	}

	private void loadSliderValue() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 128 is used when auto is set but the system brightness setting cannot be read.
		int index = 128;

		float brightness = prefs.getFloat("pref_brightness", -1f);

		if (brightness == -1f) {
			try {
				index = Settings.System.getInt(context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException snfe) {
				// Assume unset value
			}
		} else {
			// A stored fraction maps back to the 0..255 slider range, e.g. 0.5 becomes 127.
			index = (int) (255 * brightness);
		}

		slider.setMax(255);
		slider.setValue(index);
	}

	@Override
	public void onSliderSelected(ToggleSlider source) {
	}

	@Override
	public void onSliderValueChanged(ToggleSlider source, boolean tracking,
			boolean isAuto, int value) {
		// Auto stores -1 and sets the window to -1, which makes the window follow the system
		// brightness.
		if (isAuto) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putFloat("pref_brightness", -1f);
			editor.commit();

			setScreenBrightness(-1f);
		} else {
			// Slider values map to 0..1, e.g. 255 becomes 1.0; the window updates on every move,
			// but the preference is saved on a background thread only when tracking is false.
			float brightness = ((float) value) / 255f;
			setScreenBrightness(brightness);
			if (!tracking) {
				AsyncTask.execute(new SaveBrightnessRunnable(this, brightness));
			}
		}

		scheduleDismiss(resetDelay);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The window feature is requested before setContentView, as Window requires.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.quick_settings_brightness_dialog);

		setCanceledOnTouchOutside(true);

	}

	protected void onStart() {
		super.onStart();

		slider = (ToggleSlider) findViewById(R.id.brightness_slider);
		refreshAutoState();
		loadSliderValue();

		slider.setOnChangedListener(BrightnessDialog.this);

		scheduleDismiss(initialDelay);

	}

	protected void onStop() {
		super.onStop();
		// Cancelling on stop keeps a pending dismiss from firing after the dialog is hidden.
		cancelScheduledDismiss();
	}

	private void cancelScheduledDismiss() {
		handler.removeCallbacks(dismissTask);
	}
}
