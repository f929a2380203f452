package com.gmail.ek9852.photoalbum.lite;

/** 
 * Encapsulates a deferred repeating task.
 */
class BrushTask implements TimelineListener {
	final BrushRenderer renderer;
	
	BrushTask(BrushRenderer renderer){
		this.renderer = renderer;
	}
	
	/** Draws brush strokes for the current frame, or advances to the next frame. */
	@Override
	public void onValueChanged(int targetId, float value) {
		switch (targetId) {
		// Paint application
		case 1:
			// While a video plays, polls again after 30; once it has ended, its last frame is kept
			// in the frame's texture first. Both paths reschedule event 1.
			if (renderer.video.isActive()) {
				if (!renderer.video.isFinished()) {
					renderer.timeline.scheduleEvent(1, 30, this);
				} else {
					renderer.video.uploadTexture(renderer.textures[renderer.frameIndex],
							renderer.photos[renderer.frameIndex].width, renderer.photos[renderer.frameIndex].height);
					renderer.timeline.scheduleEvent(1, 30, this);
				}
			} else {
				// Once asked to finish, stop on the last of the 9 frames or once the frames have wrapped.
				if (renderer.finishRequested && (renderer.frameIndex == 8 || renderer.wrapped)) {
					renderer.finished = true;
				} else {
					renderer.postTask(this);
				}
			}
			break;
		case 2:
			// Advance frame.
			renderer.frameIndex = (renderer.frameIndex + 1) % 9;

			if (renderer.frameIndex == 0) {
				// wrapped is only ever set here, never cleared.
				renderer.wrapped = true;
			}
			renderer.renderStep(this, 0, true);
			break;
		}
	}
}
