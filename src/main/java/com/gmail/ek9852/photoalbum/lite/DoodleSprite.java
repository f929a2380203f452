/*
 * A scene node for one photo slot that also receives timeline values: type 0 sets its rotation
 * progress and type 1 its scale amount, which DoodleRenderer reads each frame to choose and drive
 * the pencil-sketch or plain drawing.
 */
package com.gmail.ek9852.photoalbum.lite;

class DoodleSprite extends SceneNode implements TimelineListener {
  final DoodleRenderer renderer;
  private float rotation;
  private float scaleAmount;

  public DoodleSprite(DoodleRenderer renderer) {
    super();
    this.renderer = renderer;
  }

  @Override
  public void reset() {
    super.reset();
    this.rotation = 0.0f;
    this.scaleAmount = 0.0f;
  }

  public void setRotationAmount(float angle) {
    this.rotation = angle;
  }

  @Override
  public void onValueChanged(int type, float value) {
    switch (type)
    {
      case 0:
        setRotationAmount(value);
        break;
      case 1:
        setScaleAmount(value);
        break;
      default:
    }
  }

  public void setScaleAmount(float scale) {
    this.scaleAmount = scale;
  }

  public float getRotation() {
    return this.rotation;
  }

  public float getScale() {
    return this.scaleAmount;
  }
}
