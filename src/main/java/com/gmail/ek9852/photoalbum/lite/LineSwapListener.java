/*
 * Starts playing the current photo's video from its uri when the timeline fires this event; photos
 * that are not videos are left alone.
 */
package com.gmail.ek9852.photoalbum.lite;

class LineSwapListener implements ValueListener {
  final FashionLineRenderer renderer;

  LineSwapListener(FashionLineRenderer owner) {
    this.renderer = owner;
  }

  @Override
  public void onValueChanged(int type, float value) {
    if (renderer.photos[renderer.frameIndex].isVideo) {
      renderer.video.playVideo(renderer.photos[renderer.frameIndex].uri);
    }
  }
}
