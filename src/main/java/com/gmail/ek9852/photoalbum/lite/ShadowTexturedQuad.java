/*
 * A TexturedQuad set up with the shadow frame image; its ten coordinate pairs alternate between an
 * inner border corner and the matching outer image corner, the last pair repeating the first to
 * close the ring.
 */
package com.gmail.ek9852.photoalbum.lite;

class ShadowTexturedQuad extends TexturedQuad {
  final DoodleRenderer renderer;

  public ShadowTexturedQuad(DoodleRenderer renderer) {
    super();
    this.renderer = renderer;
    this.frameResourceId = R.raw.doodle_shadow_frame;
    this.textureCoords = new float[]{0.98046875f, 0.04296875f,
            1, 0,
            0.04296875f, 0.04296875f,
            0, 0,
            0.04296875f, 0.98046875f,
            0, 1,
            0.98046875f, 0.98046875f,
            1, 1,
            0.98046875f, 0.04296875f,
            1,0};
  }
}
