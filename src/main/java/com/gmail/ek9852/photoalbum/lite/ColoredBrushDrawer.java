/*
 * Draws a colored brush stroke as one textured quad. init compiles the shader pair and caches its
 * uniform and attribute locations. draw binds the brush pattern and a motion mask, sets the
 * uniforms and blends the quad's color over the framebuffer, and release deletes the program. init
 * has to run before draw, because draw reads the program and the locations array that init fills.
 * Each fragment's alpha is the inverse of the brush texture's alpha, times a motion factor from
 * the mask and a fade factor; the target's alpha channel is never written.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class ColoredBrushDrawer
{
	final VintageBrushRenderer owner;
	private static final String VERTEX_SHADER_SOURCE =
	  "precision mediump float;\n" +
	  "uniform highp mat4 uMVPMatrix;\n" +
	  "attribute highp vec4 aPosition;\n" +
	  "attribute vec4 aTextureCoord;\n" +
	  "varying vec2 vTextureCoord;\n" +
	  "void main() {\n" +
	  "  gl_Position = uMVPMatrix * aPosition;\n" +
	  "  vTextureCoord = aTextureCoord.xy;\n" +
	  "}\n";
	/**
	 * motion falls from 1 to 0 as the mask alpha rises across uMask-0.2 to uMask; e.g. uMask 0.6
	 * gives 1 at mask 0.4 or below, 0.5 at mask 0.5 and 0 at mask 0.6 or above, while brush texels
	 * with alpha 0 draw at full strength.
	 */
	private static final String FRAGMENT_SHADER_SOURCE =
	  "precision mediump float;\n" +
	  "varying vec2 vTextureCoord;\n" +
	  "uniform sampler2D sTexture;\n" +
	  "uniform sampler2D sMotionMaskTexture;\n" +
	  "uniform float uMask;\n" +
	  "uniform float uFade;\n" +
	  "uniform vec3 uColor;\n" +
	  "void main() {\n" +
	  "  float motion_mask = texture2D(sMotionMaskTexture, vTextureCoord).a;\n" +
	  "  float motion = mix(1.0, 0.0, smoothstep(uMask-0.2, uMask, motion_mask));\n" +
	  "  float brush_mask = 1.0 - texture2D(sTexture, vTextureCoord).a;\n" +
	  "  gl_FragColor = vec4(uColor, brush_mask * motion * uFade);\n" +
	  "}\n";
	  
  /**
   * Indexed 0 uMVPMatrix, 1 aPosition, 2 aTextureCoord, 3 sTexture, 4 sMotionMaskTexture, 5 uMask,
   * 6 uFade, 7 uColor; allocated by init.
   */
  private int[] locations;
  private int program;

	ColoredBrushDrawer(VintageBrushRenderer owner)
	{
		this.owner = owner;
	}

  /**
   * glGetError reports whatever error flag is recorded, so this also throws for an error left by
   * an earlier GL call, not only by op.
   */
  private void checkGlError(String op)
  {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR)
    {
      Log.e(VintageBrushRenderer.TAG, op + ": glError " + error);
      throw new RuntimeException(op + ": glError " + error);
    }
  }

  /**
   * Throws when ShaderUtil returns 0, before any location is queried; it writes into locations, so
   * the array must already be allocated.
   */
  private void createProgram()
  {
    program = ShaderUtil.createProgram(VERTEX_SHADER_SOURCE, FRAGMENT_SHADER_SOURCE);
    if (program == 0)
    {
      throw new RuntimeException("Could not create program");
    }

    locations[0] = GLES20.glGetUniformLocation(program, "uMVPMatrix");
    locations[1] = GLES20.glGetAttribLocation(program, "aPosition");
    locations[2] = GLES20.glGetAttribLocation(program, "aTextureCoord");
    locations[3] = GLES20.glGetUniformLocation(program, "sTexture");
    locations[4] = GLES20.glGetUniformLocation(program, "sMotionMaskTexture");
    locations[5] = GLES20.glGetUniformLocation(program, "uMask");
    locations[6] = GLES20.glGetUniformLocation(program, "uFade");
    locations[7] = GLES20.glGetUniformLocation(program, "uColor");
  }

  public void init()
  {
    locations = new int[8];
    createProgram();
  }

  /**
   * Expects vertexBuffer to hold four interleaved vertices of five floats (x, y, z, u, v) drawn as
   * a triangle fan, and color to hold at least three components; it changes the current program,
   * the active unit and both units' bindings.
   */
  public void draw(
      FloatBuffer vertexBuffer, float[] mvpMatrix, float[] color, float threshold, int motion_mask_texture, float fade, int texture)
  {
    int[] locations = this.locations; // alias, short cut
    // Select the program.
    GLES20.glUseProgram(program);

    // texture unit 0, brush pattern
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    checkGlError("glDrawArrays");
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    GLES20.glUniform1i(locations[3], 0); // 0 =>GLES20.GL_TEXTURE0
    
    // texture unit 1, motion mask
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    checkGlError("glDrawArrays");
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, motion_mask_texture);
    GLES20.glUniform1i(locations[4], 1); // 1 =>GLES20.GL_TEXTURE1

    // Stride 20 bytes is five 4-byte floats; the position pointer reads the first three from
    // offset 0, then position 3 makes the texture coordinate pointer start at u.
    vertexBuffer.position(0);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[1], 3, GLES20.GL_FLOAT, false,
        20, vertexBuffer);
    checkGlError("glDrawArrays");
    vertexBuffer.position(3);
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[1]);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[2], 2, GLES20.GL_FLOAT, false,
        20, vertexBuffer);
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[2]);
    checkGlError("glDrawArrays");

    GLES20.glUniformMatrix4fv(locations[0], 1, false, mvpMatrix, 0);
    checkGlError("glDrawArrays");
    // e.g. threshold 0.5 gives uMask 0.6, so the fade ramp spans mask values 0.4 to 0.6.
    GLES20.glUniform1f(locations[5], threshold * 1.2f); // compensate the effect of smoothstep
    GLES20.glUniform1f(locations[6], fade);
    GLES20.glUniform3f(locations[7], color[0], color[1], color[2]);
    
    GLES20.glEnable(GLES20.GL_BLEND);
    // draw color only, leave the alpha (mask) channel untouched
    GLES20.glColorMask(true, true, true, false);
    // Blends as color*a + dst*(1-a), with a the alpha the fragment shader computed.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    checkGlError("glDrawArrays");
    // Restores all channels and turns blending off so later draws do not inherit this pass's
    // state.
    GLES20.glColorMask(true, true, true, true);
    GLES20.glDisable(GLES20.GL_BLEND);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  public void release()
  {
    ShaderUtil.deleteProgram(program);
  }
}
