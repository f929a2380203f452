/*
 * Timeline progress callback that sets blendAlpha to 1 − progress; scheduleSlide starts it 510 ms
 * after the BlendAlphaListener fade-in begins.
 */
package com.gmail.ek9852.photoalbum.lite;

class InverseBlendAlphaListener implements TimelineListener {
    final SlideProjectorRenderer renderer;

    InverseBlendAlphaListener(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        this.renderer.blendAlpha = 1.0F - progress;
    }
}
