/*
 * Runnable handed to queueEvent so renderer.pause() runs on the GL thread.
 */
package com.gmail.ek9852.photoalbum.lite;

class RendererPauseTask implements Runnable {
	final PhotoGLSurfaceView view;
	RendererPauseTask(PhotoGLSurfaceView view) {
		this.view = view;
	}
	@Override public void run() {
		view.renderer.pause();
	}
}
