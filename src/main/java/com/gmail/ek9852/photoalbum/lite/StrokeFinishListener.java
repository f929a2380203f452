/*
 * Timeline callback that starts playing the current photo's uri through the renderer's video when
 * that item is a video. The arg and value parameters are ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

class StrokeFinishListener implements ValueListener {
    final VintageBrushRenderer renderer;

    StrokeFinishListener(VintageBrushRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onValueChanged(int arg, float value) {
        if (renderer.photos[renderer.currentIndex].isVideo) {
            renderer.video.playVideo(renderer.photos[renderer.currentIndex].uri);
        }
    }
}
