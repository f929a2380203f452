/*
 * Timeline listener that holds one strip's height offset. Each channel maps progress 0..1 to a
 * value between 0 and the amplitude, which VerticalStripsRenderer reads back through getValue.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * One strip of VerticalStripsRenderer. Besides its transform it holds a height offset that the
 * timeline animates: channel 1 lifts the strip up to its amplitude, channel 0 drops it back to
 * rest with a bounce. The step is where the strip's texture coordinates start in the strip buffers.
 */
class BounceAnimation extends SceneNode implements TimelineListener {
	final VerticalStripsRenderer renderer;
	private float amplitude;
	private float value;
	private int step;

	BounceAnimation(VerticalStripsRenderer renderer) {
		this.renderer = renderer;
	}

	void setAmplitude(float amplitude) {
		this.amplitude = amplitude;
	}

	void setStep(int step) {
		this.step = step;
	}

	int getStep() {
		return step;
	}

	/** The strip's height offset. */
	float getValue() {
		return value;
	}

	@Override
	public void onValueChanged(int channel, float progress) {
		if (channel == 1) {
			// Linear rise: with amplitude 0.2, progress 0.5 gives 0.1.
			value = amplitude * progress;
		} else {
			// Any other channel uses 1 minus the bounce easing of progress (start 0, change 1,
			// duration 1), so the offset falls from the amplitude as the easing rises.
			value = amplitude * (1f - BounceEasing.easeOutBounce(progress, 0f, 1f, 1f));
		}
	}
}
