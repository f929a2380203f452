/*
 * Compiles one shader source pair into two GL programs and draws textured geometry with a two-line
 * split-screen effect. The first program defines USE_VIDEO, which uses an external OES texture
 * with a texture transform matrix; the second is plain 2D. init must run first, on the thread with
 * the GL context current: it allocates the uniform and attribute location tables and builds both
 * programs. After that, draw chooses a program by whether a transform matrix is given, binds the
 * texture, feeds interleaved vertices and sets the line uniforms. release deletes both programs.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class TextureEffectProgram
{
  private static final int FLOAT_SIZE_BYTES = 4;
  /**
   * In the video build, the texture T coordinate is flipped (T becomes 1 - T) before uSTMatrix is
   * applied; the plain build passes the coordinates through unchanged.
   */
  private final String	vertexShaderSource =
	      "precision highp float;\n"
	    + "uniform highp mat4 uMVPMatrix;\n"
	    + "#ifdef USE_VIDEO\n"
	    + "uniform highp mat4 uSTMatrix;\n"
	    + "#endif\n"
	    + "attribute highp vec4 aPosition;\n"
	    + "attribute vec4 aTextureCoord;\n"
	    + "varying vec2 vTextureCoord;\n"
	    + "void main() {\n"
	    + "  gl_Position = uMVPMatrix * aPosition;\n"
	    + "#ifdef USE_VIDEO\n"
	    + "  vec4 flipTextureCoord;\n"
	    + "  flipTextureCoord = aTextureCoord;\n"
	    + "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;\n"
	    + "  vTextureCoord = (uSTMatrix * flipTextureCoord).xy;\n"
	    + "#else\n"
	    + "  vTextureCoord = aTextureCoord.xy;\n"
	    + "#endif\n"
	    + "}\n";
  private final String fragmentShaderSource =
        "#ifdef USE_VIDEO\n"
      + "#extension GL_OES_EGL_image_external : require\n"
      + "#endif\n"
      + "precision mediump float;\n"
      + "varying vec2 vTextureCoord;\n"
      + "#ifdef USE_VIDEO\n"
      + "uniform samplerExternalOES sTexture;\n"
      + "#else\n"
      + "uniform sampler2D sTexture;\n"
      + "#endif\n"
      + "uniform float a1;\n"
      + "uniform float b1;\n"
      + "uniform float c1;\n"
      + "uniform float a2;\n"
      + "uniform float b2;\n"
      + "uniform float c2;\n"
      + "uniform vec2 uScreenSize;\n"
      + "uniform float line1Percent;\n"
      + "vec4 effect1(vec4 p) {\n"
      + "  return mix(p, vec4(1.0), line1Percent);\n"
      + "}\n"
      + "vec4 effect2(vec4 p) {\n"
      + "  const vec3 luminanceVector = vec3(0.2125, 0.7154, 0.0721);\n"
      + "  return vec4(dot(p.rgb,luminanceVector));\n"
      + "}\n"
      + "void main() {\n"
      + "  vec4 pxl = texture2D(sTexture, vTextureCoord);\n"
      + "  vec4 pxloffset = texture2D(sTexture, vTextureCoord*vec2(0.8));\n"
      + "  vec2 uv = gl_FragCoord.xy / uScreenSize.xy;\n"
      + "  float ll1 = b1 *uv.y + a1 * uv.x + c1;\n"
      + "  float ll2 = b2 *uv.y + a2 * uv.x + c2;\n"
      + "  float l1 = step(0.0, ll1);\n"
      + "  float l2 = step(0.0, ll2);\n"
      + "  float wl = step(0.5, step(-0.003*length(vec2(a1,b1)), -ll1) * l1 + step(-0.003*length(vec2(a2,b2)), -ll2) * l2);\n"
      + "  vec4 c = effect1(pxl) * l1;\n"
      + "  c += effect2(pxloffset) * (1.0-l1) * l2;\n"
      + "  c += pxl * (1.0-l1) * (1.0-l2);\n"
      + "  gl_FragColor = c * (1.0-wl) + vec4(0.8,0.792,0.8,1.0) * wl;\n"
      + "}\n";
  // 0 = aPosition, 1 = sTexture, 2 = uMVPMatrix, 3=aTextureCoord
  // 4 = a1, 5 = b1, 6=c1, 7=a2, 8=b2, 9=c2, 10=line1Percent, 11=uScreenSize
  // 12=uSTMatrix
  private int plainLocations[];
  /**
   * Same index map as plainLocations; only the video table fills index 12.
   */
  private int videoLocations[];
  /**
   * Program handles stay 0 until createPrograms succeeds.
   */
  private int plainProgram;
  private int videoProgram;
  /**
   * Its viewWidth and viewHeight feed uScreenSize on each draw.
   */
  final FashionLineRenderer	renderer;
  
  TextureEffectProgram(FashionLineRenderer renderer)
  {
	  this.renderer = renderer;
  }
  /**
   * When crop is given, it holds 5 floats per vertex (x, y, z, s, t). Otherwise, the bound VBO is
   * read starting at vboOffset floats.
   */
  private void drawTexture(int vboId, int vboOffset, FloatBuffer crop, int mode, int vertexCount, float[] mvpMatrix, int textureId, float[] stMatrix, 
		  float a1, float b1, float c1, float a2, float b2, float c2, float line1Percent) {
	  int		locations[];
	  
    // Select shader program.  A texture transform matrix means an external video texture.
    if (stMatrix != null) {
      locations = videoLocations;
      // Select the program.
      GLES20.glUseProgram(videoProgram);

      // Set after glUseProgram because uniforms apply to the current program.
      GLES20.glUniformMatrix4fv(locations[12], 1, false, stMatrix, 0);
    }
    else
    {
      locations = plainLocations;
      // Select the program.
      GLES20.glUseProgram(plainProgram);
    }

    // Connect texUnit to sTexture
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    checkGlError("activetexture");
    // The bind target must match the sampler type compiled into the selected program.
    if (stMatrix != null)
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    else
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    
    // The sampler reads from texture unit 0
    GLES20.glUniform1i(locations[1], 0);

    // Configure the VBO and attribute mapping.
    if (crop != null) {
        // With a client buffer, the buffer's current position marks where the attribute starts, so
        // x comes from position 0.
        crop.position(0);
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT,
          false, 5 * FLOAT_SIZE_BYTES, crop);
        // Moving to position 3 makes the texture attribute start at s, with the same 20-byte
        // stride.
        crop.position(3);
        GLES20.glEnableVertexAttribArray(locations[0]);
        GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT,
          false, 5 * FLOAT_SIZE_BYTES, crop);
        GLES20.glEnableVertexAttribArray(locations[3]);
    } else {
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboId);
      // The X, Y, Z coordinates are interleaved with the S, T texture coordinates.  By
      // passing the texture coordinates as a "slice" of the VBO, we can avoid having to
      // upload them separately.
      GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false,
        5 * FLOAT_SIZE_BYTES, vboOffset * FLOAT_SIZE_BYTES);
      GLES20.glEnableVertexAttribArray(locations[0]);
      GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false,
        5 * FLOAT_SIZE_BYTES, (vboOffset + 3) * FLOAT_SIZE_BYTES);
      GLES20.glEnableVertexAttribArray(locations[3]);
    }
    GLES20.glUniformMatrix4fv(locations[2], 1, false, mvpMatrix, 0);
    checkGlError("uniformmatrix4");
    GLES20.glUniform1f(locations[4], a1);
    GLES20.glUniform1f(locations[5], b1);
    GLES20.glUniform1f(locations[6], c1);
    GLES20.glUniform1f(locations[7], a2);
    GLES20.glUniform1f(locations[8], b2);
    GLES20.glUniform1f(locations[9], c2);
    GLES20.glUniform1f(locations[10], line1Percent);
    // Given in pixels, so that dividing gl_FragCoord by it yields coordinates from 0 to 1 for the
    // line equations.
    GLES20.glUniform2f(locations[11], renderer.viewWidth, renderer.viewHeight);
    checkGlError("uniformmatrix4");
    GLES20.glDrawArrays(mode, 0, vertexCount);
    // Unbinding keeps a later client-buffer draw from having its pointers read as VBO offsets.
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    checkGlError("glDrawArrays");
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }
  /**
   * Reads one pending GL error flag; on error it logs with the operation name and throws, which
   * stops the draw.
   */
  private void checkGlError(String op) {
	    int error = GLES20.glGetError();
	    if (error != GLES20.GL_NO_ERROR) {
	      String msg = op + ": glError " + error;
	      Log.e(FashionLineRenderer.NAME, msg);
	      throw new RuntimeException(msg);
	    }
  }
  private void createPrograms() {
	    // The define is prepended so that each #ifdef selects the external sampler, the extension
	    // directive and the transform matrix.
	    videoProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vertexShaderSource, "#define USE_VIDEO\n" + fragmentShaderSource);
	    if (videoProgram == 0) {
	      throw new RuntimeException("Could not create program");
	    }
	    plainProgram = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
	    if (plainProgram == 0) {
	      throw new RuntimeException("Could not create program");
	    }

	    // Indices follow the location map above the fields; the two tables are filled separately
	    // because each program links its own locations.
	    plainLocations[2] = GLES20.glGetUniformLocation(plainProgram, "uMVPMatrix");
	    plainLocations[0] = GLES20.glGetAttribLocation(plainProgram, "aPosition");
	    plainLocations[3] = GLES20.glGetAttribLocation(plainProgram, "aTextureCoord");
	    plainLocations[1] = GLES20.glGetUniformLocation(plainProgram, "sTexture");
	    plainLocations[4] = GLES20.glGetUniformLocation(plainProgram, "a1");
	    plainLocations[5] = GLES20.glGetUniformLocation(plainProgram, "b1");
	    plainLocations[6] = GLES20.glGetUniformLocation(plainProgram, "c1");
	    plainLocations[7] = GLES20.glGetUniformLocation(plainProgram, "a2");
	    plainLocations[8] = GLES20.glGetUniformLocation(plainProgram, "b2");
	    plainLocations[9] = GLES20.glGetUniformLocation(plainProgram, "c2");
	    plainLocations[10] = GLES20.glGetUniformLocation(plainProgram, "line1Percent");
	    plainLocations[11] = GLES20.glGetUniformLocation(plainProgram, "uScreenSize");
	    
	    videoLocations[2] = GLES20.glGetUniformLocation(videoProgram, "uMVPMatrix");
	    videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
	    videoLocations[3] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
	    videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
	    videoLocations[4] = GLES20.glGetUniformLocation(videoProgram, "a1");
	    videoLocations[5] = GLES20.glGetUniformLocation(videoProgram, "b1");
	    videoLocations[6] = GLES20.glGetUniformLocation(videoProgram, "c1");
	    videoLocations[7] = GLES20.glGetUniformLocation(videoProgram, "a2");
	    videoLocations[8] = GLES20.glGetUniformLocation(videoProgram, "b2");
	    videoLocations[9] = GLES20.glGetUniformLocation(videoProgram, "c2");
	    videoLocations[10] = GLES20.glGetUniformLocation(videoProgram, "line1Percent");
	    videoLocations[11] = GLES20.glGetUniformLocation(videoProgram, "uScreenSize");
	    // Only the video build declares uSTMatrix, so plainLocations[12] stays 0 and is never
	    // read.
	    videoLocations[12] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
	  }
  /**
   * Both tables get 13 slots, one per index in the location map; any program creation failure
   * propagates as a RuntimeException.
   */
  public void init()
  {
	  plainLocations = new int[13];
	  videoLocations = new int[13];
	  createPrograms();
  }
  /**
   * Forwards to drawTexture with vboId and vboOffset set to -1, so the vertex data is expected in
   * crop. A non-null stMatrix selects the video program.
   */
  public void draw(FloatBuffer crop, int mode, int vertexCount, float[] mvpMatrix, int textureId, float[] stMatrix,
		  float a1, float b1, float c1, float a2, float b2, float c2, float line1Percent)
  {
	  drawTexture(-1, -1, crop, mode, vertexCount, mvpMatrix, textureId, stMatrix,
			  a1, b1, c1, a2, b2, c2, line1Percent);
  }
  /**
   * Deletes both programs; like init, this needs the same GL context to be current.
   */
  public void release()
  {
	    ShaderUtil.deleteProgram(plainProgram);
	    ShaderUtil.deleteProgram(videoProgram);
  }
}
