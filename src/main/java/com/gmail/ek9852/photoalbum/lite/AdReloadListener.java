package com.gmail.ek9852.photoalbum.lite;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Listener for refreshing ads when closed
 */
class AdReloadListener extends AdListener {
    final PhotoAlbumGLSurfaceViewActivity activity;

    /**
     * Constructor for listener
     *
     * @param activity the activity to refresh the view
     */
    AdReloadListener(PhotoAlbumGLSurfaceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClosed() {
        // Loads a fresh ad into the activity's interstitial each time one is closed, so another is
        // ready for the next showing.
        AdRequest adRequest = new AdRequest.Builder().build();
        activity.interstitialAd.loadAd(adRequest);
    }
}
