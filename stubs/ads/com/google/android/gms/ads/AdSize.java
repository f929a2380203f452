/*
 * Stand-in for the ad SDK's banner sizes (not the real SDK).
 */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * The height is fixed at 50 dp here; in the SDK a smart banner's height follows the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightDp() {
        return heightDp;
    }
}
