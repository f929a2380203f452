/*
 * Timeline progress callback that copies progress into the renderer's currentAlpha, reached
 * through the owning sequence listener. The count argument is ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

class AlphaListener implements TimelineListener {
    final SlideSequenceListener sequence;

    AlphaListener(SlideSequenceListener sequence) {
        this.sequence = sequence;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        this.sequence.renderer.currentAlpha = progress;
    }
}
