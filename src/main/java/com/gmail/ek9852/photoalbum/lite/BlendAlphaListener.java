/*
 * Timeline progress callback that sets the renderer's blendAlpha to the raw progress, so the white
 * overlay's strength follows the tween.
 */
package com.gmail.ek9852.photoalbum.lite;

class BlendAlphaListener implements TimelineListener {
    final SlideProjectorRenderer renderer;

    BlendAlphaListener(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        this.renderer.blendAlpha = progress;
    }
}
