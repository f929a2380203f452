/*
 * A timeline listener that ignores id and value: every call asks the renderer to play the video at
 * its current index.
 */
package com.gmail.ek9852.photoalbum.lite;

/** Starts the video of VerticalStripsRenderer's current photo, if it has one, once the strips show it. */
class PhotoStartTick implements TimelineListener {
	final VerticalStripsRenderer renderer;

	PhotoStartTick(VerticalStripsRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void onValueChanged(int id, float value) {
		renderer.playVideo(renderer.currentIndex);
	}
}
