/*
 * Wraps a GL program that reuses TexturedQuad's vertex shader and draws any texture as pure white
 * carrying the texture's alpha. init must run on the GL thread with a current context before
 * drawQuad, and release frees the program; vertex data is interleaved x y z u v.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws one brush stroke of BrushRenderer's brush set into a mask: white, with the stroke's alpha.
 * The blending that BrushLayer sets decides whether the stroke lightens or darkens the mask.
 */
class MaskFillProgram {
	final BrushRenderer renderer;
	/**
	 * Zero until init runs; the locations below belong to this program only.
	 */
	private int program;
	private int positionLocation;
	private int uvLocation;
	private int mvpLocation;
	private int samplerLocation;

	/**
	 * RGB is forced to 1, so only the texture's alpha reaches the mask.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"void main() {\n" +
			"  gl_FragColor = vec4(1.0, 1.0, 1.0, texture2D(sTexture, vTextureCoord).a);\n" +
			"}\n";

	MaskFillProgram(BrushRenderer renderer) {
		this.renderer = renderer;
	}

	void init() {
		program = ShaderUtil.createProgram(TexturedQuad.VERTEX_SHADER, FRAGMENT_SHADER);
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		uvLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		samplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
	}

	/** Draws count vertices (x y z u v each) from the float at offset in the buffer. */
	void drawQuad(FloatBuffer buffer, int offset, int mode, int count, float[] matrix, int texture) {
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(samplerLocation, 0);
		// With a client-side buffer, glVertexAttribPointer takes the buffer's current position, so
		// the position is set before each call; offset 10 reads positions from float 10 and uv
		// from float 13, 20 bytes apart.
		buffer.position(offset);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4, buffer);
		GLES20.glEnableVertexAttribArray(positionLocation);
		buffer.position(offset + 3);
		GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 5 * 4, buffer);
		GLES20.glEnableVertexAttribArray(uvLocation);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, matrix, 0);
		GLES20.glDrawArrays(mode, 0, count);
		// Unbinds the texture; the buffer is left positioned at offset + 3.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	void release() {
		ShaderUtil.deleteProgram(program);
	}
}
