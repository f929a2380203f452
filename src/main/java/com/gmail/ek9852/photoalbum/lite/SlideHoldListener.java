/*
 * Timeline event callback that starts video playback for the renderer's current photo when it is
 * marked as a video. It does nothing for still photos.
 */
package com.gmail.ek9852.photoalbum.lite;

class SlideHoldListener implements TimelineListener {
    final SlideProjectorRenderer renderer;

    SlideHoldListener(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int count, float progress) {
        if (this.renderer.photos[this.renderer.currentSlide].isVideo)
            this.renderer.video.playVideo(this.renderer.photos[this.renderer.currentSlide].uri);
    }
}
