/*
 * Timeline callback that starts playback of the renderer's current photo when that photo is a
 * video, ignoring the property and value it receives.
 */
package com.gmail.ek9852.photoalbum.lite;

class DoodleRenderStepListener implements TimelineListener {
  final DoodleRenderer renderer;

  DoodleRenderStepListener(DoodleRenderer renderer) {
    this.renderer = renderer;
  }

  @Override
  public void onValueChanged(int property, float value) {
      if(renderer.photos[renderer.currentIndex].isVideo)
      {
          renderer.video.playVideo(renderer.photos[renderer.currentIndex].uri);
      }
  }
}
