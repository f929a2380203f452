/*
 * Draws a textured quad from either an external video texture or a regular 2D texture, blending it
 * into the framebuffer by destination alpha. init builds two programs from one shader source: with
 * USE_VIDEO defined the program samples a samplerExternalOES and maps coordinates through
 * uSTMatrix, without it the program samples a sampler2D. draw chooses the program, location table
 * and texture target by whether stMatrix is null, and release deletes both programs. init must run
 * before draw.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class VideoTextureDrawer
{
	final VintageBrushRenderer owner;
	/**
	 * On the video path y is flipped before uSTMatrix applies; e.g. attribute coordinate (0.2, 0)
	 * becomes (0.2, 1) and is then transformed.
	 */
	private static final String VERTEX_SHADER_SOURCE =
	  "precision mediump float;\n" +
	  "uniform highp mat4 uMVPMatrix;\n" +
	  "#ifdef USE_VIDEO\n" +
	  "uniform highp mat4 uSTMatrix;\n" +
	  "#endif\n" +
	  "attribute highp vec4 aPosition;\n" +
	  "attribute vec4 aTextureCoord;\n" +
	  "varying vec2 vTextureCoord;\n" +
	  "void main() {\n" +
	  "  gl_Position = uMVPMatrix * aPosition;\n" +
	  "#ifdef USE_VIDEO\n" +
	  "  vec4 flipTextureCoord;\n" +
	  "  flipTextureCoord = aTextureCoord;\n" +
	  "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;\n" +
	  "  vTextureCoord = (uSTMatrix * flipTextureCoord).xy;\n" +
	  "#else\n" +
	  "  vTextureCoord = aTextureCoord.xy;\n" +
	  "#endif\n" +
	  "}\n";
	/**
	 * With USE_VIDEO the extension line enables samplerExternalOES; both variants copy the sampled
	 * texel unchanged.
	 */
	private static final String FRAGMENT_SHADER_SOURCE = 
		"#ifdef USE_VIDEO\n" +
		"#extension GL_OES_EGL_image_external : require\n" +
		"#endif\n" + 
		"precision mediump float;\n" +
    "varying vec2 vTextureCoord;\n" +
    "#ifdef USE_VIDEO\n" +
    "uniform samplerExternalOES sTexture;\n" +
    "#else\n" +
    "uniform sampler2D sTexture;\n" +
    "#endif\n" +
    "void main() {\n" +
      "  vec4 pxl = texture2D(sTexture, vTextureCoord);\n" +
      "  gl_FragColor = pxl;\n" +
      "}\n";
      
  /**
   * Both tables use 0 aPosition, 1 sTexture, 2 uMVPMatrix, 3 aTextureCoord; only the external
   * table fills 4 with uSTMatrix, and draw reads index 4 only on the external path.
   */
  private int[] externalLocations;
  private int externalProgram;
  private int[] plainLocations;
  private int plainProgram;

  VideoTextureDrawer(VintageBrushRenderer owner)
  {
  	this.owner = owner;
  }
      
  private void checkGlError(String op)
  {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR)
    {
      Log.e(VintageBrushRenderer.TAG, op + ": glError " + error);
      throw new RuntimeException(op + ": glError " + error);
    }
  }

  private void createProgram()
  {
	  // Prepending the define turns on every USE_VIDEO block in both stages; the same sources
	  // without it give the 2D program, and either failure throws before locations are queried.
	  externalProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + VERTEX_SHADER_SOURCE, "#define USE_VIDEO\n" + FRAGMENT_SHADER_SOURCE);
	  if (externalProgram == 0)
	  {
	    throw new RuntimeException("Could not create program");
	  }

	  plainProgram = ShaderUtil.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
	  if (plainProgram == 0)
	  {
	    throw new RuntimeException("Could not create program");
	  }

		plainLocations[2] = GLES20.glGetUniformLocation(plainProgram, "uMVPMatrix");
		plainLocations[0] = GLES20.glGetAttribLocation(plainProgram, "aPosition");
		plainLocations[3] = GLES20.glGetAttribLocation(plainProgram, "aTextureCoord");
		plainLocations[1] = GLES20.glGetUniformLocation(plainProgram, "sTexture");
	  
		externalLocations[2] = GLES20.glGetUniformLocation(externalProgram, "uMVPMatrix");
		externalLocations[0] = GLES20.glGetAttribLocation(externalProgram, "aPosition");
		externalLocations[3] = GLES20.glGetAttribLocation(externalProgram, "aTextureCoord");
		externalLocations[1] = GLES20.glGetUniformLocation(externalProgram, "sTexture");
		externalLocations[4] = GLES20.glGetUniformLocation(externalProgram, "uSTMatrix");
  }

  public void init()
  {
	  plainLocations = new int[5];
    externalLocations = new int[5];
	  createProgram();
  }

  /**
   * A non-null stMatrix selects the external program and a GL_TEXTURE_EXTERNAL_OES binding and
   * must hold 16 floats in column order, since transpose is false; null binds texture as
   * GL_TEXTURE_2D. vertexBuffer holds four interleaved vertices of five floats.
   */
  public void draw(FloatBuffer vertexBuffer, float[] mvpMatrix, int texture, float[] stMatrix)
  {
    int[] locations;
    if (stMatrix != null)
    {
      locations = externalLocations;
      // Select the program.
      GLES20.glUseProgram(externalProgram);
      // Set right after glUseProgram because glUniform writes to the program currently in use.
      GLES20.glUniformMatrix4fv(locations[4], 1, false, stMatrix, 0);
    }
    else
    {
      locations = plainLocations;
      // Select the program.
      GLES20.glUseProgram(plainProgram);
    }

    // texture unit 0
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    checkGlError("glDrawArrays");
    if (stMatrix != null)
    {
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    }
    else
    {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }
    GLES20.glUniform1i(locations[1], 0); // 0 =>GLES20.GL_TEXTURE0

    // Stride 20 bytes is five floats; position 3 starts the texture coordinate pointer at u.
    vertexBuffer.position(0);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 20, vertexBuffer);
    checkGlError("glDrawArrays");
    vertexBuffer.position(3);
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[0]);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false, 20, vertexBuffer);
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[3]);
    checkGlError("glDrawArrays");

    GLES20.glUniformMatrix4fv(locations[2], 1, false, mvpMatrix, 0);
    checkGlError("glDrawArrays");

  
    GLES20.glEnable(GLES20.GL_BLEND);
    // Blends as texel*dstA + dst*(1-dstA): where target alpha is 1 the texture replaces the pixel,
    // where it is 0 the pixel stays, and dstA 0.25 gives a quarter texel plus three quarters
    // existing color.
    GLES20.glBlendFunc(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_DST_ALPHA);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    checkGlError("glDrawArrays");
    GLES20.glDisable(GLES20.GL_BLEND);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  public void release()
  {
    ShaderUtil.deleteProgram(plainProgram);
    ShaderUtil.deleteProgram(externalProgram);
  }

}
