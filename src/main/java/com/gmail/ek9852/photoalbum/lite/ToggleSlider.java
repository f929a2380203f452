/*
 * Puts a check box and a seek bar in one horizontal row and reports every change in either one to
 * a single ToggleSliderListener as (tracking, checked, progress). The view is the listener for
 * both widgets, so a check change, a progress change and the start or end of a touch all go
 * through notifyListener. Beside the two widgets, the only state it keeps is the tracking flag.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * An "auto" check box beside a slider. The listener hears (tracking, auto checked, value):
 * tracking is true while a finger is on the slider, and touching the slider unchecks auto.
 */
public class ToggleSlider extends LinearLayout implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private final CheckBox toggle;
	private final SeekBar slider;
	private ToggleSliderListener listener;
	private boolean tracking;

	public ToggleSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		toggle = new CheckBox(context);
		toggle.setText(R.string.brightness_auto);
		slider = new SeekBar(context);
		addView(toggle);
		// Width 0 with weight 1 lets the slider take all the width that the check box leaves.
		addView(slider, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		toggle.setOnCheckedChangeListener(this);
		slider.setOnSeekBarChangeListener(this);
	}

	public void setOnChangedListener(ToggleSliderListener l) {
		listener = l;
		// A new listener hears onSliderSelected at once, before any value change reaches it.
		if (listener != null) listener.onSliderSelected(this);
	}

	/**
	 * This goes through the check box, so an actual change also reaches the listener through
	 * onCheckedChanged.
	 */
	public void setChecked(boolean checked) {
		toggle.setChecked(checked);
	}

	public void setMax(int max) {
		slider.setMax(max);
	}

	public void setValue(int value) {
		slider.setProgress(value);
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onSliderValueChanged(this, tracking, toggle.isChecked(), slider.getProgress());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		notifyListener();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is ignored, so setValue and a drag are reported the same way.
		notifyListener();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
		// The listener first hears tracking true with auto in its old state. If auto was checked,
		// unchecking it afterwards sends a second notification with auto false.
		notifyListener();
		toggle.setChecked(false);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		notifyListener();
	}
}
