/*
 * Holds one object's translation, scale, rotation about a pivot, visibility and optional parent,
 * and turns them into a 4×4 column-major model matrix using android.opengl.Matrix. Setters and
 * getters copy three components in or out, so the caller's arrays are not kept. computeMatrix
 * builds parent × translation × pivot rotation × scale, recursing up the parent chain, and writes
 * the result into the node's own modelMatrix, which it returns.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.Matrix;

class SceneNode {
  float[] translation = new float[3];
  float[] scale = new float[] {1.0f, 1.0f, 1.0f};
  float angle;
  float[] pivot = new float[] {0.f, 0.f, 0.f};
  /**
   * Only matters once angle is non-zero; with angle 0 the rotation is the identity.
   */
  float[] rotationAxis = new float[] {1.0f, 1.0f, 1.0f};
  SceneNode parent;
  /**
   * Defaults to false, so a new node stays hidden until show().
   */
  boolean visible;
  /**
   * Output buffers reused by computeMatrix, so a returned matrix is valid only until the next call
   * on the same node.
   */
  float[] modelMatrix = new float[16];
  float[] tempMatrix = new float[16];

  public SceneNode() {

  }

  /**
   * Copies the axis and pivot into caller arrays of at least three elements and returns the angle
   * in degrees, the unit Matrix.rotateM takes.
   */
  public float getRotation(float[] axis, float[] pivot) {
    axis[0] = rotationAxis[0];
    axis[1] = rotationAxis[1];
    axis[2] = rotationAxis[2];
    pivot[0] = this.pivot[0];
    pivot[1] = this.pivot[1];
    pivot[2] = this.pivot[2];
    return angle;
  }

  public void reset() {
    // reset replaces the arrays, while the setters copy into the existing ones.
    translation = (new float[] {0.0f, 0.0f, 0.0f});
    scale = (new float[] {1.0f, 1.0f, 1.0f});
    pivot = (new float[] {0.f, 0.f, 0.f});
    rotationAxis = (new float[] {1.0f, 1.0f, 1.0f});
    angle = 0;
    visible = false;
    parent = null;
  }

  public void setRotation(float angle, float[] rotationAxis, float[] pivot) {
    this.angle = angle;
    this.rotationAxis[0] = rotationAxis[0];
    this.rotationAxis[1] = rotationAxis[1];
    this.rotationAxis[2] = rotationAxis[2];
    this.pivot[0] = pivot[0];
    this.pivot[1] = pivot[1];
    this.pivot[2] = pivot[2];
  }

  public void setParent(SceneNode parent) {
    this.parent = parent;
  }

  public void setTranslation(float[] translation) {
    this.translation[0] = translation[0];
    this.translation[1] = translation[1];
    this.translation[2] = translation[2];
  }

  public void show() {
    this.visible = true;
  }

  public void setScale(float[] scale) {
    this.scale[0] = scale[0];
    this.scale[1] = scale[1];
    this.scale[2] = scale[2];
  }

  public void hide() {
    this.visible = false;
  }

  public void getTranslation(float[] m) {
    m[0] = translation[0];
    m[1] = translation[1];
    m[2] = translation[2];
  }

  public void getScale(float[] m) {
    m[0] = scale[0];
    m[1] = scale[1];
    m[2] = scale[2];
  }

  public boolean isVisible() {
    return this.visible;
  }

  public SceneNode getParent() {
    return this.parent;
  }

  /**
   * The parent chain must end at a node with no parent; a cycle would recurse without end.
   */
  public float[] computeMatrix() {
    final SceneNode parent = getParent();
    float[] parentMatrix = null;
    if (parent != null) {
      parentMatrix = parent.computeMatrix();
    }
    float[] rotationMatrix = new float[16];
    float[] translationMatrix = new float[16];
    float[] scaleMatrix = new float[16];
    Matrix.setIdentityM(scaleMatrix, 0);
    Matrix.scaleM(scaleMatrix, 0, scale[0], scale[1], scale[2]);
    Matrix.setIdentityM(translationMatrix, 0);
    Matrix.translateM(translationMatrix, 0, translation[0], translation[1], translation[2]);
    Matrix.setIdentityM(rotationMatrix, 0);
    // Translating to the pivot, rotating and translating back rotates about the pivot, not the
    // origin. With pivot (1, 0, 0) and 180° about z, (1, 0, 0) stays put and the origin goes to
    // (2, 0, 0).
    Matrix.translateM(rotationMatrix, 0, pivot[0], pivot[1], pivot[2]);
    Matrix.rotateM(rotationMatrix, 0, angle, rotationAxis[0], rotationAxis[1], rotationAxis[2]);
    Matrix.translateM(rotationMatrix, 0, -pivot[0], -pivot[1], -pivot[2]);
    // The rightmost matrix applies first, so a vertex is scaled, then rotated, then translated.
    Matrix.multiplyMM(modelMatrix, 0, rotationMatrix, 0, scaleMatrix, 0);
    Matrix.multiplyMM(tempMatrix, 0, translationMatrix, 0, modelMatrix, 0);
    // The parent matrix is applied last, placing this node in the parent's space.
    if (parentMatrix != null) {
      Matrix.multiplyMM(modelMatrix, 0, parentMatrix, 0, tempMatrix, 0);
    } else {
      // Without a parent the result is copied over, so both branches return modelMatrix.
      System.arraycopy(tempMatrix, 0, modelMatrix, 0, tempMatrix.length);
    }
    return modelMatrix;
  }
}
