package com.gmail.ek9852.photoalbum.lite;

/**
 * Callbacks from a ToggleSlider; val carries the slider's value.
 */
public interface ToggleSliderListener {
	void onSliderValueChanged(ToggleSlider slider, boolean fromUser, boolean finished, int val);
	void onSliderSelected(ToggleSlider slider);
}
