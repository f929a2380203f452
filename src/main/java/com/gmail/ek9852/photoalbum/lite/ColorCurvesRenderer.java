/*
 * Draws a textured quad through a per-channel tone curve and blends the curved colour with the
 * original by a strength factor. initialize must run first, on a thread with a current GL ES 2
 * context. It uploads one 256×1 RGB lookup texture per raw curve resource and builds two programs
 * from the same shader text: one for 2D image textures, and one with USE_VIDEO defined for
 * external OES video textures. draw picks the program by whether an ST matrix is given. release
 * frees the textures and both programs on the same context.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

class ColorCurvesRenderer {

	/**
	 * Both programs share this source. With USE_VIDEO the texture y is flipped before the
	 * surface-texture matrix is applied, so an input y of 0 becomes 1 before the transform.
	 */
	private final String vertexShaderSource =
	  "precision mediump float;\n" +
	  "uniform mat4 uMVPMatrix;\n" +
	  "#ifdef USE_VIDEO\n" +
	  "uniform mat4 uSTMatrix;\n" +
	  "#endif\n" +
	  "attribute vec4 aPosition;\n" +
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
	 * Each channel is looked up in the same channel of the curve texture at u equal to its value;
	 * for example, red 0.5 reads at u 0.5, the boundary between texels 127 and 128. The result is
	 * then mixed with the input by uPercentage, where 0 keeps the input and 1 gives the full
	 * curve.
	 */
	private final String fragmentShaderSource =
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
	  "uniform sampler2D sTextureRGB;\n" +
	  "uniform float uPercentage;\n" +
	  "void main() {\n" +
	  "  vec3 pxl = texture2D(sTexture, vTextureCoord).rgb;\n" +
	  "  vec3 vintage_pxl;\n" +
	  "  vintage_pxl.r = texture2D(sTextureRGB, vec2(pxl.r, 0.0)).r;\n" +
	  "  vintage_pxl.g = texture2D(sTextureRGB, vec2(pxl.g, 0.0)).g;\n" +
	  "  vintage_pxl.b = texture2D(sTextureRGB, vec2(pxl.b, 0.0)).b;\n" +
	  "  gl_FragColor = vec4(mix(pxl, vintage_pxl, uPercentage), 1.0);\n" +
	  "}\n";

private int imageProgram;
private int videoProgram;
private int[] curveTextures;

/**
 * Locations are kept in fixed slots: 0 aPosition, 1 sTexture, 2 sTextureRGB, 5 uMVPMatrix, 6
 * aTextureCoord, 7 uPercentage, and 8 uSTMatrix for the video program only.
 */
private int[] imageLocations;
private int[] videoLocations;

/**
 * Each resource is read as 768 bytes, that is 256 RGB triples, into a texture of its own at the
 * same index.
 */
private static final int[] curveResIds = {
	R.raw.curve_crossprocess,
	R.raw.curve_alien,
	R.raw.curve_blue_light,
	R.raw.curve_blue_pastel,
	R.raw.curve_bright_tea_party,
	R.raw.curve_candy_sunset,
	R.raw.curve_dark_tea_party,
	R.raw.curve_evening_walk,
	R.raw.curve_fairybox,
	R.raw.curve_farm_shed,
	R.raw.curve_green_light,
	R.raw.curve_green_pastel,
	R.raw.curve_imperial_dominance,
	R.raw.curve_light_tea_party,
	R.raw.curve_midnight_throne,
	R.raw.curve_ocean,
	R.raw.curve_peach,
	R.raw.curve_polluted_moon,
	R.raw.curve_purple_dream,
	R.raw.curve_rainforest,
	R.raw.curve_red_light,
	R.raw.curve_red_pastel,
	R.raw.curve_rose_cream,
	R.raw.curve_shadow_extreme,
	R.raw.curve_stars,
	R.raw.curve_sunrise_princess,
	R.raw.curve_supernova,
	R.raw.curve_twilight_sky,
	R.raw.curve_vibrant
};

/**
 * curveIndex in draw must be between 0 and curveCount - 1; with the table above that is 0 to 28.
 */
public static final int curveCount = curveResIds.length;

private static String logTag = "ColorCurvesEffect";

/**
 * Logs and then throws when the GL error flag is set, so the first failing call stops the caller;
 * op only labels the message.
 */
private void checkGlError(String op) {
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
        Log.e(logTag, op + ": glError " + error);
        throw new RuntimeException(op + ": glError " + error);
    }
}
	
/**
 * Fills curveTextures, whose names must already be generated, reusing one direct buffer and one
 * byte array for every curve.
 */
private void loadCurveTextures(Context context) {
	ByteBuffer buf = ByteBuffer.allocateDirect(256 * 1 * 3); // 256 pixels, 1 row, each RGB (3 components)
	byte[] curveData = new byte[256 * 1 * 3];

	for (int i = 0; i < curveResIds.length; i++) {
		// read curve bytes from resources and store them to the buffer
		InputStream curveStream = context.getResources().openRawResource(curveResIds[i]);
		try {
			// A short or failing read is swallowed, so curveData then keeps the previous curve's
			// bytes, or zeros for the first curve.
			new DataInputStream(curveStream).readFully(curveData);
		} catch (IOException e) {
			// ignore whatever error occured
			// TODO: at least log
		} finally {
			try {
				curveStream.close();
			} catch (IOException e) {
				// ignore whatever error occured
				// TODO: at least log
			}
		}
		buf.put(curveData);
		// put leaves the position at 768; rewinding lets the next put and glTexImage2D both start
		// at the beginning of the buffer.
		buf.position(0);

		// bind texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTextures[i]);

		// set filtering
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		// A non-mipmap minification filter keeps the texture complete without extra mipmap levels;
		// linear magnification blends neighbouring curve entries.
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// set wrapping to clamp to edge
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		// Clamping stops a lookup at value 1.0 from wrapping around to the first entry.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// actually specify the texture
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
			0,								// mip-map level
			GLES20.GL_RGB,
			256,							// width of the texture is set to 256
			1,								// and its height to 1 pixel
			0,								// border (has to be zero)
			GLES20.GL_RGB,					// format here has to match internal format
			GLES20.GL_UNSIGNED_BYTE,		// type of the RGB data we feed as an input
			buf
		);
	}
}

/**
 * Must run on the context that initialize used; it deletes every curve texture and both programs.
 */
public void release() {
	GLES20.glDeleteTextures(curveResIds.length, curveTextures, 0);
	ShaderUtil.deleteProgram(imageProgram);
	ShaderUtil.deleteProgram(videoProgram);
}

/**
 * Texture names are generated before loadCurveTextures binds them by index. The video program gets
 * "#define USE_VIDEO" prepended to both stages, selecting the flip-and-transform path and the
 * external OES sampler. A program that fails to build throws.
 */
public void initialize(Context context) {
	curveTextures = new int[curveResIds.length];
	GLES20.glGenTextures(curveResIds.length, curveTextures, 0);
	loadCurveTextures(context);

	imageLocations = new int[9];
	videoLocations = new int[9];

	// compile shaders
    videoProgram = ShaderUtil.createProgram("#define USE_VIDEO\n"+vertexShaderSource, "#define USE_VIDEO\n"+fragmentShaderSource);
    if (videoProgram == 0) {
        throw new RuntimeException("Could not create program");
    }
    imageProgram = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
    if (imageProgram == 0) {
        throw new RuntimeException("Could not create program");
    }
    // The image program has no uSTMatrix, so slot 8 is looked up only for the video program.
    imageLocations[5] = GLES20.glGetUniformLocation(imageProgram,"uMVPMatrix");
    checkGlError("glDrawArrays");
    imageLocations[0] = GLES20.glGetAttribLocation(imageProgram, "aPosition");
    checkGlError("glDrawArrays");
    imageLocations[6] = GLES20.glGetAttribLocation(imageProgram, "aTextureCoord");
    checkGlError("glDrawArrays");
    imageLocations[7] = GLES20.glGetUniformLocation(imageProgram, "uPercentage");
    checkGlError("glDrawArrays");
    imageLocations[1] = GLES20.glGetUniformLocation(imageProgram, "sTexture");
    checkGlError("glDrawArrays");
    imageLocations[2] = GLES20.glGetUniformLocation(imageProgram, "sTextureRGB");
    checkGlError("glDrawArrays");
    
    videoLocations[5] = GLES20.glGetUniformLocation(videoProgram,"uMVPMatrix");
    checkGlError("glDrawArrays");
    videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
    checkGlError("glDrawArrays");
    videoLocations[6] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
    checkGlError("glDrawArrays");
    videoLocations[7] = GLES20.glGetUniformLocation(videoProgram, "uPercentage");
    checkGlError("glDrawArrays");
    videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
    checkGlError("glDrawArrays");
    videoLocations[2] = GLES20.glGetUniformLocation(videoProgram, "sTextureRGB");
    checkGlError("glDrawArrays");
    videoLocations[8] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
}

/**
 * Binds the source texture to unit 0 and the chosen curve to unit 1, then feeds interleaved
 * vertices and draws one quad. A non-null STMatrix means texId is an external OES texture; null
 * means a 2D texture. For example, opacity 1.4 is clamped to 1.0 and gives the full curve colour.
 */
public void draw(FloatBuffer pVertex, float[] MVMatrix, float opacity, int curveIndex, int texId, float[] STMatrix) {
    // clamp the opacity to the 0...1 range
    if (opacity > 1.0f)
    	opacity = 1.0f;
    else if (opacity < 0.0f)
    	opacity = 0.0f;

    int[] locations;
    if (STMatrix != null) {
    	locations = videoLocations;
    	GLES20.glUseProgram(videoProgram);
        // This is set after glUseProgram because uniforms go to the program in use.
        GLES20.glUniformMatrix4fv(locations[8], 1, false, STMatrix, 0);
    }
    else {
    	locations = imageLocations;
    	GLES20.glUseProgram(imageProgram);
    }

    // select texture from first texture unit
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    checkGlError("glDrawArrays");
    if (STMatrix != null) GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
    else GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
    GLES20.glUniform1i(locations[1], 0); // tell the shader that first texture unit is in use under uniform 'sTexture'

    // select lookup texture from second texture unit
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTextures[curveIndex]);
    GLES20.glUniform1i(locations[2], 1); // tell the shader that second texture unit is in use under uniform 'sTextureRGB'

    // pVertex holds five floats per vertex (x, y, z, then u, v), so at least 20 floats for the
    // four fan vertices, which form the triangles (0,1,2) and (0,2,3); each pointer call reads
    // from the buffer's current position.
    pVertex.position(0);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 20, pVertex); // 3 * 4 + 2 * 4 = 20
    checkGlError("glDrawArrays");
    // Moving to float 3 starts the texture-coordinate attribute at the first vertex's u, with the
    // same 20-byte stride.
    pVertex.position(3);
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[0]);
    checkGlError("glDrawArrays");
    GLES20.glVertexAttribPointer(locations[6], 2, GLES20.GL_FLOAT, false, 20, pVertex); // 3 * 4 + 2 * 4 = 20
    checkGlError("glDrawArrays");
    GLES20.glEnableVertexAttribArray(locations[6]);
    checkGlError("glDrawArrays");

    // pass the opacity to the fragment shader
    GLES20.glUniform1f(locations[7], opacity);
    checkGlError("glDrawArrays");

    // load model-view matrix
    GLES20.glUniformMatrix4fv(locations[5], 1, false, MVMatrix, 0);
    checkGlError("glDrawArrays");

    // draw
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    checkGlError("glDrawArrays");

    // restore default texture binding
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    // Switching to unit 0 last leaves it as the active unit on return.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
}
}
