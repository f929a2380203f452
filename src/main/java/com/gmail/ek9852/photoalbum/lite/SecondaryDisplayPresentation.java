package com.gmail.ek9852.photoalbum.lite;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

/**
 * The presentation to show on the secondary display.
 * <p>
 * Note that this display may have different metrics from the display on which
 * the main activity is showing so we must be careful to use the presentation's
 * own {@link Context} whenever we load resources.
 * </p>
 */
@TargetApi(17)
final class SecondaryDisplayPresentation extends Presentation {
    // Its contents.
    private PhotoGLSurfaceView view;

    public SecondaryDisplayPresentation(Context outerContext, Display display) {
        super(outerContext, display);
    }

    /**
     * Null until onCreate has run, so callers must not rely on it before the presentation is
     * shown.
     */
    public PhotoGLSurfaceView getView() {
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext() is the presentation's own context, so the view uses the secondary display's
        // metrics rather than the activity's.
        view = new PhotoGLSurfaceView(getContext(), null);
        setContentView(view);
    }
}
