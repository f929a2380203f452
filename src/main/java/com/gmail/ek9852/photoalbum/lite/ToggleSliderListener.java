package com.gmail.ek9852.photoalbum.lite;

/**
 * Callbacks from a ToggleSlider: whether a finger is on the slider, whether auto is checked, and the
 * slider's value.
 */
public interface ToggleSliderListener {
	void onSliderValueChanged(ToggleSlider slider, boolean tracking, boolean auto, int value);
	void onSliderSelected(ToggleSlider slider);
}
