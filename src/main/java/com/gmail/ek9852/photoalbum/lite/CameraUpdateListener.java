package com.gmail.ek9852.photoalbum.lite;

class CameraUpdateListener implements ValueListener {
  final FashionLineRenderer renderer;

  CameraUpdateListener(FashionLineRenderer owner) {
    this.renderer = owner;
  }

  @Override
  public void onValueChanged(int index, float value) {
    // The current photo's texture is bound only when photoSource is idle; otherwise this event
    // does nothing.
    if (renderer.photoSource.isIdle()) {
      renderer.photoSource.bindTexture(renderer.textures[renderer.frameIndex],
          renderer.photos[renderer.frameIndex].width, renderer.photos[renderer.frameIndex].height);
    }
  }
}
