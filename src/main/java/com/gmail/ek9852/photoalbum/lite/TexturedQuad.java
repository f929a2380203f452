/*
 * initialize() loads the texture, fills a direct buffer with the texture coordinates and looks up
 * the shader's slots. draw() binds these together with the caller's positions and matrix, then
 * draws. release() frees the program and the texture. All three make GL calls, so they belong on
 * the thread that holds the GL context.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a ring of 10 vertices (a GL_TRIANGLE_STRIP, as QuadFactory.createQuadBuffer makes it) with
 * the image frameResourceId, its texture coordinates given per vertex in textureCoords, every
 * channel scaled by alpha. Subclasses set both fields; initialize runs on the GL thread.
 */
class TexturedQuad {
	int frameResourceId;
	float[] textureCoords;
	/**
	 * A direct buffer in native order, as glVertexAttribPointer needs for client-side arrays.
	 */
	private FloatBuffer uvBuffer;
	private int texture;
	private int program;
	private int positionLocation;
	private int uvLocation;
	private int mvpLocation;
	private int alphaLocation;
	private int samplerLocation;

	/** Positions through uMVPMatrix, and texture coordinates passed on as they are. */
	static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_Position = uMVPMatrix * aPosition;\n" +
			"  vTextureCoord = aTextureCoord;\n" +
			"}\n";

	/**
	 * alpha multiplies all four channels: 0.5 on a white, opaque texel gives (0.5, 0.5, 0.5, 0.5).
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform sampler2D sTexture;\n" +
			"uniform float uAlpha;\n" +
			"void main() {\n" +
			"  gl_FragColor = uAlpha * texture2D(sTexture, vTextureCoord);\n" +
			"}\n";

	void initialize(Context context) {
		texture = BaseRenderer.loadBitmapTexture(context, frameResourceId, GLES20.GL_CLAMP_TO_EDGE);
		uvBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		uvBuffer.put(textureCoords).position(0);
		program = ShaderUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		// A failed compile or link is thrown here, instead of leaving program at 0.
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}
		positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
		uvLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
		mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
		samplerLocation = GLES20.glGetUniformLocation(program, "sTexture");
	}

	/** Draws the ring at positions (x y z per vertex) through mvp; the result is premultiplied. */
	void draw(FloatBuffer positions, float[] mvp, float alpha) {
		GLES20.glUseProgram(program);
		// Texture unit 0 pairs with the sampler value 0 set just below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(samplerLocation, 0);
		// Rewound because the attribute pointer reads from the buffer's current position.
		positions.position(0);
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, positions);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, uvBuffer);
		GLES20.glEnableVertexAttribArray(uvLocation);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvp, 0);
		GLES20.glUniform1f(alphaLocation, alpha);
		// The vertex count comes from the coordinates: 20 floats give 10 vertices, and positions
		// must hold that many x y z triples.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, textureCoords.length / 2);
		// Unbinds the texture, so later drawing does not find it still bound.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	void release() {
		ShaderUtil.deleteProgram(program);
		GLES20.glDeleteTextures(1, new int[] { texture }, 0);
	}
}
