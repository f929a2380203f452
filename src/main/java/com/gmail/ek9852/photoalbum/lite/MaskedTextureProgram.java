/*
 * Builds two shader programs from one source: one compiled with USE_VIDEO, which samples an
 * external OES video texture through a texture transform matrix, and one that samples an ordinary
 * 2D texture. Either program draws one quad whose alpha comes from two mask textures. init needs a
 * current GL context and must run before draw; it compiles both programs, caches their attribute
 * and uniform locations, and uploads a shared vertex buffer of quad positions and mask
 * coordinates. draw reads only the primary texture coordinates from the caller's buffer, so those
 * are all that vary between draws. release deletes both programs and the buffer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture (a 2D texture, or an external video texture) whose alpha is
 * taken from the red channel of two mask textures and from how dark each pixel
 * of the primary texture is.
 */
class MaskedTextureProgram {
	final BrushRenderer renderer;
	private int program, maskProgram, vertexBuffer;
	/**
	 * Index layout in both arrays: 0 aPosition, 1 uMVPMatrix, 2 aTextureCoord, 3
	 * aMaskTextureCoord, 4 sTexture, 5 and 6 the masks; 7 (uSTMatrix) is filled only in
	 * maskAttribLocations.
	 */
	private int[] attribLocations, maskAttribLocations;
	/**
	 * For video, the texture v coordinate is flipped before the transform is applied, so input
	 * (0,0) becomes (0,1).
	 */
	private final String vertexShaderSource = 
		"precision mediump float;\n" + 
		"uniform highp mat4 uMVPMatrix;\n" + 
		"#ifdef USE_VIDEO\n" + 
		"uniform highp mat4 uSTMatrix;\n" + 
		"#endif\n" + 
		"attribute highp vec4 aPosition;\n" + 
		"attribute vec4 aTextureCoord;\n" + 
		"attribute vec4 aMaskTextureCoord;\n" + 
		"varying vec2 vTextureCoord;\n" + 
		"varying vec2 vMaskTextureCoord;\n" + 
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
		"  vMaskTextureCoord = aMaskTextureCoord.xy;\n" + 
		"}\n";
	
	/**
	 * Alpha is one minus the darkest channel, times both mask reds: white gives 0, black gives the
	 * mask product, and (0.8,0.6,0.2) gives 0.8 times the masks.
	 */
	private final String fragmentShaderSource = 
		"#ifdef USE_VIDEO\n" + 
		"#extension GL_OES_EGL_image_external : require\n" + 
		"#endif\n" + 
		"precision mediump float;\n" + 
		"varying vec2 vTextureCoord;\n" + 
		"varying vec2 vMaskTextureCoord;\n" + 
		"#ifdef USE_VIDEO\n" + 
		"uniform samplerExternalOES sTexture;\n" + 
		"#else\n" + 
		"uniform sampler2D sTexture;\n" + 
		"#endif\n" + 
		"uniform sampler2D sMaskTexture1;\n" + 
		"uniform sampler2D sMaskTexture2;\n" + 
		"void main(void) {\n" + 
		"    float texture_mask1  = texture2D(sMaskTexture1, vMaskTextureCoord).r;\n" + 
		"    float texture_mask2  = texture2D(sMaskTexture2, vMaskTextureCoord).r;\n" + 
		"    vec3 c = texture2D(sTexture, vTextureCoord).rgb;\n" + 
		"    float w = 1.0 - min(min(c.r, c.g), c.b);\n" + 
		"    gl_FragColor = vec4(c, w * texture_mask1 * texture_mask2);\n" + 
		"}\n";
	
	MaskedTextureProgram(BrushRenderer renderer){
		this.renderer = renderer;
	}

	public void init() {
		attribLocations = new int[8];
		maskAttribLocations = new int[8];

		// The define goes first so the #ifdef blocks in both shaders see it; this variant serves
		// external textures.
		maskProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vertexShaderSource, "#define USE_VIDEO\n" + fragmentShaderSource);
		if (maskProgram == 0) {
			throw new RuntimeException("Could not create program");
		}

		program = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}

		attribLocations[0] = GLES20.glGetAttribLocation(program, "aPosition");
		attribLocations[1] = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		attribLocations[2] = GLES20.glGetAttribLocation(program,
				"aTextureCoord");
		attribLocations[3] = GLES20.glGetAttribLocation(program,
				"aMaskTextureCoord");
		attribLocations[4] = GLES20.glGetUniformLocation(program, "sTexture");
		attribLocations[5] = GLES20
				.glGetUniformLocation(program, "sMaskTexture1");
		attribLocations[6] = GLES20
				.glGetUniformLocation(program, "sMaskTexture2");

		maskAttribLocations[0] = GLES20
				.glGetAttribLocation(maskProgram, "aPosition");
		maskAttribLocations[1] = GLES20.glGetUniformLocation(maskProgram,
				"uMVPMatrix");
		maskAttribLocations[2] = GLES20.glGetAttribLocation(maskProgram,
				"aTextureCoord");
		maskAttribLocations[3] = GLES20.glGetAttribLocation(maskProgram,
				"aMaskTextureCoord");
		maskAttribLocations[4] = GLES20.glGetUniformLocation(maskProgram,
				"sTexture");
		maskAttribLocations[5] = GLES20.glGetUniformLocation(maskProgram,
				"sMaskTexture1");
		maskAttribLocations[6] = GLES20.glGetUniformLocation(maskProgram,
				"sMaskTexture2");
		maskAttribLocations[7] = GLES20.glGetUniformLocation(maskProgram,
				"uSTMatrix");

		// Five floats per vertex (x, y, z, then mask u, v), giving a 20-byte stride; the corners
		// run top-left, bottom-left, bottom-right, top-right with mask v going from 0 at the top
		// to 1 at the bottom.
		float coords[] = new float[] { -1, 1, 0, 0, 0, -1, -1, 0, 0, 1, 1, -1,
				0, 1, 1, 1, 1, 0, 1, 0 };

		FloatBuffer tmp = ByteBuffer.allocateDirect(coords.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		tmp.put(coords, 0, coords.length);
		int[] ids = new int[1];
		GLES20.glGenBuffers(1, ids, 0);
		vertexBuffer = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		// put left the position at the end; rewinding makes glBufferData upload from the first
		// float.
		tmp.position(0);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, coords.length * 4, tmp,
				GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
	}

	/**
	 * Draws a textured quad masked by two mask textures.
	 * <p>
	 * A non-null stMatrix selects the program for an external (video) texture.
	 */
	public void draw(FloatBuffer xyuvbuffer, float[] matrix, int texture,
			float[] stMatrix, int maskTexture1, int maskTexture2) {
		renderer.checkGlError("glDrawArrays");

		int[] locations;

		if (stMatrix != null) {
			locations = maskAttribLocations;
			GLES20.glUseProgram(maskProgram);
			GLES20.glUniformMatrix4fv(locations[7], 1, false,
					stMatrix, 0);
		} else {
			locations = attribLocations;
			GLES20.glUseProgram(program);
		}

		// Bind texture 1
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// The external texture has to be bound to the OES target for samplerExternalOES to sample
		// it.
		if (stMatrix != null)
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
		else
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(locations[4], 0);

		// Bind texture 2
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture1);
		GLES20.glUniform1i(locations[5], 1);

		// Bind texture 3
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture2);
		GLES20.glUniform1i(locations[6], 2);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		// Position (three floats at offset 0) and mask coordinates (two floats at offset 12) both
		// come from the bound vertex buffer.
		GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT,
				false, 20, 0);
		GLES20.glEnableVertexAttribArray(locations[0]);
		GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT,
				false, 20, 12);
		GLES20.glEnableVertexAttribArray(locations[3]);
		// Unbinding here makes the next pointer call read xyuvbuffer as client memory rather than
		// as an offset into the buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Two floats per vertex from the buffer's current position; the caller supplies four
		// pairs, e.g. the eight floats rewound to 0 by BrushFrame.getBuffer.
		GLES20.glVertexAttribPointer(locations[2], 2, GLES20.GL_FLOAT,
				false, 8, xyuvbuffer);
		GLES20.glEnableVertexAttribArray(locations[2]);

		// Set view transformation
		GLES20.glUniformMatrix4fv(locations[1], 1, false, matrix, 0);

		// Four vertices as a triangle fan form two triangles covering the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		renderer.checkGlError("glDrawArrays");

		// Cleanup
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		renderer.checkGlError("glDrawArrays");
	}

	public void release() {
		ShaderUtil.deleteProgram(program);
		ShaderUtil.deleteProgram(maskProgram);
		GLES20.glDeleteBuffers(1, new int[] {vertexBuffer}, 0);
	}
}
