/*
 * Adds no behaviour: it plays renderer.currentIndex's video exactly as PhotoStartTick does.
 */
package com.gmail.ek9852.photoalbum.lite;

/** Starts the video of VerticalStripsRenderer's first photo, if it has one, at the end of the intro. */
class PhotoRepeatTick extends PhotoStartTick {
	PhotoRepeatTick(VerticalStripsRenderer renderer) {
		super(renderer);
	}
}
