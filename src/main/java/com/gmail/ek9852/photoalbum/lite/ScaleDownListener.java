/*
 * Shrinks FashionLineRenderer's shared scale field as the progress value rises, through
 * Easing.ease with easing 20; the type argument is ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

class ScaleDownListener implements ValueListener {
  final FashionLineRenderer renderer;

  ScaleDownListener(FashionLineRenderer owner) {
    this.renderer = owner;
  }

  @Override
  public void onValueChanged(int type, float value) {
    // An eased 0 gives scale 1.0; an eased 1 gives 0.5.
    renderer.scale = 1.0f - Easing.ease(20, value) / 2;
  }
}
