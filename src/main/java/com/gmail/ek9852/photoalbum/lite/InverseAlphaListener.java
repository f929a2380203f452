/*
 * Timeline progress callback that sets currentAlpha to 1 − progress, fading the current slide from
 * 1 down to 0.
 */
package com.gmail.ek9852.photoalbum.lite;

class InverseAlphaListener implements TimelineListener {
    final SlideProjectorRenderer renderer;

    InverseAlphaListener(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        this.renderer.currentAlpha = 1 - progress;
    }
}
