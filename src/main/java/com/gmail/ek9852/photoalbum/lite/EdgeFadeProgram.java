/*
 * Wraps one shader program. init compiles TexturedQuad's vertex shader with a fragment shader that
 * outputs black, with an alpha that shrinks towards the strip's left and right edges, and looks up
 * the attribute and uniform locations. draw binds the caller's buffer objects and draws. release
 * deletes the program. init must run on the GL thread before draw.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

/**
 * Draws VerticalStripsRenderer's strips in a solid shadow colour whose alpha fades out towards
 * the strip's sides, as FadeShaderProgram fades the photo. Positions (3 floats) and texture
 * coordinates (2 floats) come from buffer objects, their offsets counted in floats.
 */
class EdgeFadeProgram {
	final VerticalStripsRenderer renderer;
	private int program;
	private int positionLocation;
	private int uvLocation;
	private int mvpLocation;
	private int fadeLengthLocation;

	/**
	 * The colour is always black; a, between 0 and 1, scales the 0.6 alpha.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
			"uniform float uFadeLength;\n" +
			"void main() {\n" +
			"  float d = abs(vTextureCoord.x - 0.5);\n" +
			"  float a = mix(1.0, 0.0, smoothstep(0.5, uFadeLength - 0.5, d));\n" +
			"  gl_FragColor = vec4(0.0, 0.0, 0.0, 0.6 * a);\n" +
			"}\n";

	EdgeFadeProgram(VerticalStripsRenderer renderer) {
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
		fadeLengthLocation = GLES20.glGetUniformLocation(program, "uFadeLength");
	}

	void draw(float fadeLength, int positionBuffer, int positionOffset, int uvBuffer, int uvOffset, int mode,
			int count, float[] mvpMatrix) {
		GLES20.glUseProgram(program);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionBuffer);
		// A stride of 12 bytes is 3 packed floats. Offsets arrive counted in floats and are
		// multiplied by 4 to give bytes.
		GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, positionOffset * 4);
		GLES20.glEnableVertexAttribArray(positionLocation);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, uvBuffer);
		// A stride of 8 bytes is 2 packed floats for u and v.
		GLES20.glVertexAttribPointer(uvLocation, 2, GLES20.GL_FLOAT, false, 8, uvOffset * 4);
		GLES20.glEnableVertexAttribArray(uvLocation);
		GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
		GLES20.glUniform1f(fadeLengthLocation, fadeLength);
		GLES20.glDrawArrays(mode, 0, count);
		// Unbinding the array buffer lets later draws that use client-side arrays work, since a
		// bound buffer would turn their pointers into offsets.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		renderer.checkGlError("EdgeFadeProgram");
	}

	void release() {
		ShaderUtil.deleteProgram(program);
	}
}
