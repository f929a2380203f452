/*
 * Grows FashionLineRenderer's shared scale field back as the progress value rises, through
 * Easing.ease with easing 6; the type argument is ignored.
 */
package com.gmail.ek9852.photoalbum.lite;

class ScaleUpListener implements ValueListener {
  final FashionLineRenderer renderer;

  ScaleUpListener(FashionLineRenderer owner) {
    this.renderer = owner;
  }

  @Override
  public void onValueChanged(int type, float value) {
    // An eased 0 gives scale 0.5; an eased 1 gives 1.0.
    renderer.scale = 0.5f + Easing.ease(6, value) / 2;
  }
}
