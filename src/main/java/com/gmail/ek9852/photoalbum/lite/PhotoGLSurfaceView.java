/*
 * Hosts an OpenGL ES 2.0 renderer and switches it between continuous drawing and paused on a
 * debounced tap or on lifecycle calls. pauseRendering and resumeRendering keep paused in step with
 * the render mode, the system UI, the window's keep-screen-on and lock-screen flags, and a pause
 * or resume task run on the GL thread through queueEvent. lastTapTime is shared with
 * SystemUiVisibilityListener, which uses it to tell a tap from a system-bar reveal.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

class PhotoGLSurfaceView extends GLSurfaceView {

	MasterRenderer renderer = null;
	private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Starts true so the first onResume or accepted tap goes through resumeRendering.
     */
    boolean paused = true;
    PhotoAlbumGLSurfaceViewActivity activity;
    long lastTapTime;
    private AtomicBoolean hidden = new AtomicBoolean(false);

    /**
     * GLSurfaceView needs the client version and config chooser set before setRenderer; the
     * chooser asks for 8-bit RGBA, a 16-bit depth buffer and no stencil.
     */
    public PhotoGLSurfaceView(Context context, PhotoAlbumGLSurfaceViewActivity activity) {
        super(context);
        setEGLContextClientVersion(2);
        boolean immersive = activity!=null?activity.isScreenMode():false;
        renderer = new MasterRenderer(context, this, immersive);
        gestureDetector = new GestureDetector(context, new PhotoGestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new PhotoScaleListener(this));
        setEGLConfigChooser(8,8,8,8,16,0);
        setRenderer(renderer);
        this.activity = activity;
        if (this.activity != null) {
        	this.activity.setSystemUiVisible(false);
        	setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
	    }
    }

    final void pauseRendering() {
    	if (!paused) {
    		setRenderMode(RENDERMODE_WHEN_DIRTY);
            paused = true;
            if (activity != null) {
            	activity.setSystemUiVisible(true);
    			setImmersive(false);
            }
            // The renderer itself is paused on the GL thread, after the view has switched to
            // drawing only on request.
            queueEvent(new RendererPauseTask(this));
    	}
    }

    private void setImmersive(boolean immersive) {
    	if (activity != null) {
    		Window w = activity.getWindow();
			WindowManager.LayoutParams attrs = w.getAttributes();
			// keep the screen on and show over the lock screen while rendering
			int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
			if (immersive) {
				attrs.flags |= flags;
			} else {
				attrs.flags &= ~flags;
			}
			w.setAttributes(attrs);
    	}
    }

    private void resumeRendering() {
    	if (paused) {
    		queueEvent(new RendererResumeTask(this));
            setRenderMode(RENDERMODE_CONTINUOUSLY);
            paused = false;
            if (activity != null) {
            	activity.setSystemUiVisible(false);
            	setImmersive(true);
            }
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseRendering();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeRendering();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        renderer.stopMusic();
    }

    @Override 
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = scaleDetector.onTouchEvent(event);
        retVal = gestureDetector.onTouchEvent(event) || retVal;
        // Downs less than 1000 ms after the last accepted one are ignored; for example a down at
        // 5400 after one accepted at 4600 changes nothing. Down times share the
        // SystemClock.uptimeMillis base that SystemUiVisibilityListener compares against.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
        	if ((event.getDownTime() - lastTapTime) >= 1000) {
	        	lastTapTime = event.getDownTime();
	        	if (paused) {
	        		resumeRendering();
	        	} else {
	        		pauseRendering();
	        		if (activity != null) {
	        			activity.showInterstitialAd();
	    			}
	        	}
        	}
        }
        // Every event is reported as consumed, whatever the detectors returned.
        return true;
    }
}
