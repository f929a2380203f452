package com.gmail.ek9852.photoalbum.lite;

class CameraUpdateListener implements ValueListener {
  final FashionLineRenderer renderer;

  CameraUpdateListener(FashionLineRenderer owner) {
    this.renderer = owner;
  }

  @Override
  public void onValueChanged(int index, float value) {
    // The current photo's texture takes the video's last frame only while a video plays; otherwise this event
    // does nothing.
    if (renderer.video.isActive()) {
      renderer.video.uploadTexture(renderer.textures[renderer.frameIndex],
          renderer.photos[renderer.frameIndex].width, renderer.photos[renderer.frameIndex].height);
    }
  }
}
