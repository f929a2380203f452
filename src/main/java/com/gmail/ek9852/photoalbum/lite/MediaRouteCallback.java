/*
 * Watches media route changes and passes them to the activity. Route selection, unselection and a
 * change of a route's presentation display are each logged and then end in the same
 * updatePresentation call. That method therefore has to work out the current route state for
 * itself, since it is not told which event happened.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.media.MediaRouter;
import android.util.Log;

class MediaRouteCallback extends MediaRouter.SimpleCallback {
    final PhotoAlbumGLSurfaceViewActivity activity;

    MediaRouteCallback(PhotoAlbumGLSurfaceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRouteSelected(MediaRouter router, int type,
                                MediaRouter.RouteInfo info) {
        // type is the route-type value passed in by MediaRouter; it is only logged here.
        Log.d("PhotoAlbumGLSurfaceViewActivity", "onRouteSelected: type=" + type + ", info=" + info);
        activity.updatePresentation();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, int type,
                                  MediaRouter.RouteInfo info) {
        Log.d("PhotoAlbumGLSurfaceViewActivity", "onRouteUnselected: type=" + type + ", info=" + info);
        activity.updatePresentation();
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router,
                                                  MediaRouter.RouteInfo info) {
        Log.d("PhotoAlbumGLSurfaceViewActivity", "onRoutePresentationDisplayChanged: info=" + info);
        activity.updatePresentation();
    }
}
