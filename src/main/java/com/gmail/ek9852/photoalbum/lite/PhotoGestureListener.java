/*
 * Gesture callbacks for PhotoGLSurfaceView that consume every event and act on none, since taps
 * are handled in the view's onTouchEvent. Returning true from onDown keeps the detector treating
 * the gesture as handled.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PhotoGestureListener extends GestureDetector.SimpleOnGestureListener {
	final PhotoGLSurfaceView view;
    PhotoGestureListener(PhotoGLSurfaceView view) {
    	this.view = view;
    }
    @Override public boolean onDown(MotionEvent event) { return true; }
    @Override public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return true;
    }
    @Override public void onLongPress(MotionEvent e)
    { }
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }
    @Override public void onShowPress (MotionEvent e)
    { }
    @Override public boolean onSingleTapUp (MotionEvent e)
    {
        return true;
    }
}
