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
			// An idle brush either draws the current frame's next stroke or simply polls again
			// after 30. Both paths reschedule event 1.
			if (renderer.brush.isIdle()) {
				if (!renderer.brush.hasNextStroke()) {
					renderer.scheduler.scheduleEvent(1, 30, this);
				} else {
					renderer.brush.drawStroke(renderer.layerIds[renderer.frameIndex],
							renderer.layerCoords[renderer.frameIndex].start, renderer.layerCoords[renderer.frameIndex].end);
					renderer.scheduler.scheduleEvent(1, 30, this);
				}
			} else {
				// While holding, stop on the last of the 9 frames or once the frames have wrapped.
				if (renderer.holding && (renderer.frameIndex == 8 || renderer.wrapped)) {
					renderer.pendingStop = true;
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
