/*
 * Draws a full-screen black quad whose blend weight darkens the frame beneath it to black and then
 * brings it back as progress runs from 0 to 1. start compiles the shader program and fills the
 * vertex buffer, onFrame draws one blended pass, and stop deletes the program. start must run with
 * a current GL context before any onFrame, since onFrame reads the buffer and program it creates.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class FadeEffect implements RenderListener {
  private static String TAG = "FadeEffect";

  private int[] positionHandle;
  private int program;
  private FloatBuffer vertexBuffer;
  private final String vertexShaderSource =
      "precision mediump float;\n"
          + "attribute vec4 aPosition;\n"
          + "void main() {\n"
          + "  gl_Position = aPosition;\n"
          + "}\n";

  private final String fragmentShaderSource =
      "precision mediump float;\n"
          + "void main() {\n"
          + "  gl_FragColor = vec4(0.0);\n"
          + "  \n"
          + "}\n";

  /**
   * Four vertices of five floats each: x, y, z spanning clip space from −1 to 1, then two more
   * coordinates that aPosition does not take.
   */
  private final float quadVertices[] = {
      -1.0f, 1.0f, 0.0f, 0.0f, 1.0f, -1.0f, -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
      1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

  @Override
  public void start() {
    // Direct buffer in native order, 4 bytes per float, as glVertexAttribPointer needs for
    // client-side arrays; position(0) rewinds it after put.
    vertexBuffer = ByteBuffer.allocateDirect(
        4 * quadVertices.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
    vertexBuffer.put(quadVertices).position(0);
    positionHandle = new int[1];
    program = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
    if (program == 0) {
      throw new RuntimeException("Could not create program");
    }
    positionHandle[0] = GLES20.glGetAttribLocation(program, "aPosition");
  }

  @Override
  public void onFrame(float progress, int width, int height, int texture) {
    // Clamp progress into [0,1] so the opacity below stays in [0,1].
    if (progress > 1)
      progress = 1;
    else if (progress < 0)
      progress = 0;
    float opacity;
    // Opacity runs 1→0 over the first half and 0→1 over the second. For example, progress = 0.25 and
    // progress = 0.75 both give 0.5.
    if (progress > 0.5f) {
      opacity = (progress - 0.5f) * 2;
    } else {
      opacity = 1 - (progress * 2);
    }
    final int handles[] = this.positionHandle;
    GLES20.glUseProgram(program);
    vertexBuffer.position(0);
    // A stride of 4 × 5 = 20 bytes steps over whole vertices, so each vertex gives its first three
    // floats to aPosition.
    GLES20.glVertexAttribPointer(
        handles[0], 3, GLES20.GL_FLOAT, false, 4 * 5,
        vertexBuffer);
    vertexBuffer.position(3);
    GLES20.glEnableVertexAttribArray(handles[0]);


    GLES20.glEnable(GLES20.GL_BLEND);
    // With a black source this blend yields source × (1 − opacity) + destination × opacity =
    // destination × opacity: opacity 1 leaves the frame unchanged and opacity 0, at progress 0.5,
    // makes it fully black.
    GLES20.glBlendColor(1.0f, 1.0f, 1.0f, opacity);
    GLES20.glBlendFunc(
        GLES20.GL_ONE_MINUS_CONSTANT_ALPHA, GLES20.GL_CONSTANT_ALPHA);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    // Blending is switched off again so later draws are not blended with this constant.
    GLES20.glDisable(GLES20.GL_BLEND);
  }

  @Override
  public boolean isDone() {
    return false;
  }

  @Override
  public void stop() {
    ShaderUtil.deleteProgram(program);
  }
}
