/*
 * Reads and changes VerticalStripsRenderer's fields directly, and keeps itself going by scheduling
 * itself again on the renderer's timeline.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Drives VerticalStripsRenderer's slideshow on event 1, when a photo's stay is over: it waits for
 * the photo's video to end and keeps its last frame, then finishes the scene if asked to, or flips
 * the strips to the next photo.
 */
class SlideshowTimerTick implements TimelineListener {
	final VerticalStripsRenderer renderer;

	SlideshowTimerTick(VerticalStripsRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void onValueChanged(int id, float value) {
		// Polls every 30 ms while a video plays; once it has ended its last frame stays in the
		// photo's texture, and polling goes on.
		if (renderer.video.isActive()) {
			if (renderer.video.isFinished()) {
				renderer.video.uploadTexture(renderer.textures[renderer.currentIndex],
						renderer.photos[renderer.currentIndex].width, renderer.photos[renderer.currentIndex].height);
			}
			// The index does not move while the video plays; the same check repeats after 30 ms.
			renderer.timeline.scheduleEvent(1, 30L, this);
			return;
		}
		// Stops only at the last photo or after a full cycle.
		if (renderer.finishRequested && (renderer.currentIndex == 8 || renderer.wrapped)) {
			renderer.finished = true;
			return;
		}
		// Nine slots: index 8 goes back to 0, and reaching 0 marks the wrap.
		renderer.currentIndex = (renderer.currentIndex + 1) % 9;
		if (renderer.currentIndex == 0) renderer.wrapped = true;
		VerticalStripsRenderer.scheduleNextTimeline(renderer, this, 0);
	}
}
