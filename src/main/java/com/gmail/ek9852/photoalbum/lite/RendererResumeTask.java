/*
 * Runnable handed to queueEvent so renderer.resume() runs on the GL thread.
 */
package com.gmail.ek9852.photoalbum.lite;

class RendererResumeTask implements Runnable {
	final PhotoGLSurfaceView view;
	RendererResumeTask(PhotoGLSurfaceView view) {
		this.view = view;
	}
	@Override public void run() {
		view.renderer.resume();
	}
}
