/*
 * Scale callback that reports every scale step as handled without changing the view.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.view.ScaleGestureDetector;

class PhotoScaleListener
    extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final PhotoGLSurfaceView view;
	PhotoScaleListener(PhotoGLSurfaceView view) {
		this.view = view;
	}
	@Override public boolean onScale(ScaleGestureDetector detector)
    {
        return true;
    }
}
