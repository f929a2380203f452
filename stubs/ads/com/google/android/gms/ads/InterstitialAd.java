/*
 * Stand-in for the ad SDK's interstitial (not the real SDK): an interstitial is never loaded,
 * so isLoaded() stays false and show() is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Never called here; the SDK calls it as an ad loads or closes.
     */
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads nothing. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
