/*
 * Reacts to system UI visibility changes while rendering runs, either hiding the bars again or
 * leaving the rendering state.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.os.SystemClock;
import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
	final PhotoGLSurfaceView view;
    SystemUiVisibilityListener(PhotoGLSurfaceView view) {
    	this.view = view;
    }
    @Override public void onSystemUiVisibilityChange(int vis) {
        // Acts only when the low-profile flag is cleared and rendering is not paused.
        if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
        	if (!view.paused) {
            	// Within 1000 ms of the last tap the bars are hidden again as part of that touch;
            	// otherwise the time is recorded so later changes are debounced the same way.
            	if ((SystemClock.uptimeMillis() - view.lastTapTime) < 1000) {
            		view.activity.setSystemUiVisible(false);
            	} else {
                	view.lastTapTime = SystemClock.uptimeMillis();
                	// view.activity is non-null here because the view registers this listener only
                	// when it has an activity.
                	if (view.activity.isScreenMode()) {
                		view.activity.finish();
                	} else {
            			view.pauseRendering();
                	}
            	}
        	}
        }
    }
}
