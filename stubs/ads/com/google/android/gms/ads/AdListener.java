/*
 * Stand-in for the ad SDK's ad listener (not the real SDK).
 */
package com.google.android.gms.ads;

/**
 * The SDK's listener has more callbacks, such as onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
