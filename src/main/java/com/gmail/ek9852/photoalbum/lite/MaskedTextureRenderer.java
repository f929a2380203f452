/*
 * Draws a texture through a mask texture with OpenGL ES 2.0. createPrograms builds two programs
 * from the same shader source: one with USE_VIDEO defined, which samples an external OES texture
 * through a texture matrix, and one that samples a plain 2D texture. initialize must run with a GL
 * context current before drawTexture. drawTexture picks a program by whether a texture matrix is
 * passed, binds the texture to unit 0 and the mask to unit 1, blends the draw onto the target,
 * then unbinds. release deletes both programs.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class MaskedTextureRenderer {
    private int program;
    private int maskProgram;
    /**
     * Slot layout for both arrays: 0 aPosition, 1 sTexture, 2 sMaskTexture, 3 uMVPMatrix, 4
     * aTextureCoord, 5 aMaskTextureCoord, 6 uSTMatrix, which is filled only in maskLocations.
     */
    private int[] locations;
    private int[] maskLocations;
    final SplatterRenderer owner;
    /**
     * With USE_VIDEO, v is flipped before uSTMatrix is applied, so an input v of 0.25 becomes 0.75
     * and is then transformed.
     */
    private final String vertexShader =
          "precision mediump float;\n"
        + "uniform highp mat4 uMVPMatrix;\n"
        + "#ifdef USE_VIDEO\n"
        + "uniform highp mat4 uSTMatrix;\n"
        + "#endif\n"
        + "attribute highp vec4 aPosition;\n"
        + "attribute vec4 aTextureCoord;\n"
        + "attribute vec4 aMaskTextureCoord;\n"
        + "varying vec2 vTextureCoord;\n"
        + "varying vec2 vMaskTextureCoord;\n"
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
        + "  vMaskTextureCoord = aMaskTextureCoord.xy;\n"
        + "}\n";
    /**
     * The mask's red channel scales both colour and alpha, giving premultiplied output: texel
     * alpha 1 and mask red 0.5 yield half-strength colour with alpha 0.5.
     */
    private final String fragmentShader =
	      "#ifdef USE_VIDEO\n"
        + "#extension GL_OES_EGL_image_external : require\n"
        + "#endif\n"
        + "precision mediump float;\n"
        + "varying vec2 vTextureCoord;\n"
        + "varying vec2 vMaskTextureCoord;\n"
        + "#ifdef USE_VIDEO\n"
        + "uniform samplerExternalOES sTexture;\n"
        + "#else\n"
        + "uniform sampler2D sTexture;\n"
        + "#endif\n"
        + "uniform sampler2D sMaskTexture;\n"
        + "void main() {\n"
        + "  vec4 pxl = texture2D(sTexture, vTextureCoord);\n"
        + "  float a = texture2D(sMaskTexture, vMaskTextureCoord).r;\n"
        + "  gl_FragColor = vec4(pxl.rgb*a*pxl.a, a*pxl.a);\n"
        + "}\n";

    MaskedTextureRenderer(SplatterRenderer owner) {
        this.owner = owner;
    }
    
    /**
     * Throws on the first error glGetError returns, so the loop body runs at most once.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(SplatterRenderer.tag, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
    
    /**
     * sizeOfList is the primitive mode and sizeOfVertexPositionData the vertex count for
     * glDrawArrays. textureBuffer holds 5 floats per vertex (xyz then uv) and texture2Buffer holds
     * 2 mask uv floats per vertex.
     */
    final void drawTexture(FloatBuffer textureBuffer, FloatBuffer texture2Buffer,
            int sizeOfList, int sizeOfVertexPositionData,
            float[] matrixModelViewProjection,
            int textureName, float[] matrixTexture,
            int mask) {
        // Errors left by earlier GL calls throw here, before any state is changed.
        checkGlError("uniformmatrix4");
		int[] aLocations;
        if (matrixTexture != null) {
            aLocations = maskLocations;
            GLES20.glUseProgram(maskProgram);
            // The uniform is set after glUseProgram because uniforms apply to the current program.
            GLES20.glUniformMatrix4fv(aLocations[6], 1, false, matrixTexture, 0);
        } else {
            aLocations = locations;
            GLES20.glUseProgram(program);
        }
        checkGlError("uniformmatrix4");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (matrixTexture != null) {
            // The texture target must match the sampler type compiled into the chosen program.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureName);
        }
        // Samplers take texture unit indices, not texture names: 0 for the image, 1 for the mask.
        GLES20.glUniform1i(aLocations[1], 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask);
        GLES20.glUniform1i(aLocations[2], 1);
        textureBuffer.position(0);
        // A stride of 5*4 = 20 bytes steps one vertex. position(3) makes the uv attribute start at
        // the fourth float.
        GLES20.glVertexAttribPointer(aLocations[0], 3, GLES20.GL_FLOAT, false, 5*4, textureBuffer);
        GLES20.glEnableVertexAttribArray(aLocations[0]);
        textureBuffer.position(3);
        GLES20.glVertexAttribPointer(aLocations[4], 2, GLES20.GL_FLOAT, false, 5*4, textureBuffer);
        GLES20.glEnableVertexAttribArray(aLocations[4]);
        texture2Buffer.position(0);
        GLES20.glVertexAttribPointer(aLocations[5], 2, GLES20.GL_FLOAT, false, 2*4, texture2Buffer);
        GLES20.glEnableVertexAttribArray(aLocations[5]);
        GLES20.glUniformMatrix4fv(aLocations[3], 1, false, matrixModelViewProjection, 0);
        checkGlError("uniformmatrix4");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Result = src*dst + dst*(1 - srcAlpha). With dst 0.8, src colour 0.5 and alpha 0.5, this
        // gives 0.4 + 0.4 = 0.8. A zero mask leaves the destination unchanged.
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(sizeOfList, 0, sizeOfVertexPositionData);
        GLES20.glDisable(GLES20.GL_BLEND);
        // Unit 1 is reset first, so unit 0 is left active. Only the 2D target is unbound on unit
        // 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
    
    /**
     * A returned program handle of 0 means failure, and either failure throws. Locations are
     * looked up by name after linking.
     */
    private void createPrograms() {
		String vSource = vertexShader;
		String fSource = fragmentShader;
        maskProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vSource,
        		"#define USE_VIDEO\n" + fSource);
        if (maskProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        program = ShaderUtil.createProgram(vSource, fSource);
        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }
        locations[3] = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        locations[0] = GLES20.glGetAttribLocation(program, "aPosition");
        locations[4] = GLES20.glGetAttribLocation(program, "aTextureCoord");
        locations[5] = GLES20.glGetAttribLocation(program, "aMaskTextureCoord");
        locations[1] = GLES20.glGetUniformLocation(program, "sTexture");
        locations[2] = GLES20.glGetUniformLocation(program, "sMaskTexture");
        maskLocations[3] = GLES20.glGetUniformLocation(maskProgram, "uMVPMatrix");
        maskLocations[0] = GLES20.glGetAttribLocation(maskProgram, "aPosition");
        maskLocations[4] = GLES20.glGetAttribLocation(maskProgram, "aTextureCoord");
        maskLocations[5] = GLES20.glGetAttribLocation(maskProgram, "aMaskTextureCoord");
        maskLocations[1] = GLES20.glGetUniformLocation(maskProgram, "sTexture");
        maskLocations[2] = GLES20.glGetUniformLocation(maskProgram, "sMaskTexture");
        maskLocations[6] = GLES20.glGetUniformLocation(maskProgram, "uSTMatrix");
    }
    
    /**
     * The arrays are allocated first because createPrograms writes into them.
     */
    public void initialize() {
        locations = new int[7];
        maskLocations = new int[7];
        createPrograms();
    }

    /**
     * Deletes both program handles. The location arrays are left as they are.
     */
    public void release() {
        ShaderUtil.deleteProgram(program);
        ShaderUtil.deleteProgram(maskProgram);
    }
}
