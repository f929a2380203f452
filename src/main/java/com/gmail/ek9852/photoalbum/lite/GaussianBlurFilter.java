/*
 * init builds a full-screen quad in clip space and a shader that averages a 5 x 5 neighbourhood of
 * texels. apply draws that quad over the default framebuffer with blending, then turns blending
 * off and unbinds the texture. It depends on the renderer's viewWidth and viewHeight being
 * current, and on the texture being half the view's size.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Blurs VerticalStripsRenderer's offscreen pass onto the screen: apply() goes back to the default
 * framebuffer and the whole view, and draws the texture over the whole screen through a 5 x 5
 * Gaussian, blended over what is there (the pass is transparent around the strips).
 */
class GaussianBlurFilter {
	final VerticalStripsRenderer renderer;
	private int program;
	private int positionLocation;
	private int stepLocation;
	private int samplerLocation;
	private FloatBuffer quad;

	/**
	 * The four corners in clip space, drawn as a triangle fan. The vertex shader maps them to
	 * texture coordinates (0,0) to (1,1) through x * 0.5 + 0.5.
	 */
	private static final float[] QUAD = { -1, -1, -1, 1, 1, 1, 1, -1 };

	private static final String VERTEX_SHADER =
			"attribute vec2 aPosition;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
			"  vTextureCoord = aPosition * 0.5 + 0.5;\n" +
			"}\n";

	/**
	 * The weights are 1 4 6 4 1 over 16. They sum to 1, so the 25 products also sum to 1, and a
	 * uniform area keeps its colour and alpha.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform vec2 uStep;\n" +
			"void main() {\n" +
			"  float w[5];\n" +
			"  w[0] = 0.0625; w[1] = 0.25; w[2] = 0.375; w[3] = 0.25; w[4] = 0.0625;\n" +
			"  vec4 sum = vec4(0.0);\n" +
			"  for (int i = 0; i < 5; i++) {\n" +
			"    for (int j = 0; j < 5; j++) {\n" +
			"      vec2 offset = vec2(float(i - 2), float(j - 2)) * uStep;\n" +
			"      sum += w[i] * w[j] * texture2D(sTexture, vTextureCoord + offset);\n" +
			"    }\n" +
			"  }\n" +
			"  gl_FragColor = sum;\n" +
			"}\n";

	GaussianBlurFilter(VerticalStripsRenderer renderer) {
		this.renderer = renderer;
	}

	void init() {
		program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		stepLocation = GLES20.glGetUniformLocation(program, "uStep");
		samplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		quad.put(QUAD).position(0);
	}

	void apply(int texture) {
		// Rebinding framebuffer 0 and the full viewport undoes the offscreen pass's half-size
		// setup.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, renderer.viewWidth, renderer.viewHeight);
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(samplerLocation, 0);
		// the pass is half the view's size: one of its texels is two pixels
		GLES20.glUniform2f(stepLocation, 2f / Math.max(1, renderer.viewWidth), 2f / Math.max(1, renderer.viewHeight));
		GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, quad);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glEnable(GLES20.GL_BLEND);
		// The source counts at full weight, as premultiplied colour. Where the pass is fully
		// transparent, with zero colour and alpha, the screen is left unchanged.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		renderer.checkGlError("GaussianBlurFilter");
	}

	void release() {
		ShaderUtil.deleteProgram(program);
	}
}
