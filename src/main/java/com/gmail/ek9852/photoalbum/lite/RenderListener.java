/*
 * MasterRenderer calls start, then onFrame each frame until the time runs out or isDone turns
 * true, then stop; starting a new effect stops a running one first.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * An effect between two scenes, drawn over the whole view on the GL thread: start makes its GL
 * objects, onFrame draws it at a progress from 0 to 1 (over the finished scene's last frame, given
 * as a texture), isDone tells whether it ended by itself, and stop frees it.
 */
interface RenderListener {
	void start();

	void onFrame(float progress, int width, int height, int texture);

	boolean isDone();

	void stop();
}
