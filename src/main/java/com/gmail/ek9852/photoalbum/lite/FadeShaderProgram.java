/*
 * Draws textured geometry with an edge fade, and can sample either a regular 2D texture or an
 * external video texture. One shader source is compiled twice, once with USE_VIDEO defined and
 * once without. Each program's attribute and uniform locations are kept in its own array. init
 * must run on the GL thread before draw, and draw chooses a program by whether it is given a
 * stMatrix. release deletes both programs.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

class FadeShaderProgram {
    final VerticalStripsRenderer renderer;
    /**
     * Slot layout, shared with videoLocations: 0 aPosition, 1 sTexture, 2 uMVPMatrix, 3
     * aTextureCoord, 4 uFadeLength, 5 uRotation, 6 uSTMatrix. Slot 6 is filled only in
     * videoLocations.
     */
    private int[] locations;
    private int[] videoLocations;
    /**
     * With USE_VIDEO the texture y is flipped to 1 - y, so a coordinate of 0.2 becomes 0.8 before
     * it reaches the fragment shader.
     */
    private final String vertexShaderSource = "precision mediump float;\n" +
            "uniform highp mat4 uMVPMatrix;\n" +
            "attribute highp vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "#ifdef USE_VIDEO\n" +
            "  vec4 flipTextureCoord;\n" +
            "  flipTextureCoord = aTextureCoord;\n" +
            "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;\n" +
            "  vTextureCoord = flipTextureCoord.xy;\n" +
            "#else\n" +
            "  vTextureCoord = aTextureCoord.xy;\n" +
            "#endif\n" +
            "}\n";
    /**
     * tc folds any coordinate into 0..1 as a mirrored repeat: x = 1.25 gives mod 1.25, minus 1
     * gives 0.25, abs gives 0.25, and negated plus 1 gives 0.75. Alpha is 1 while x is within 0.5
     * of the centre and fades out to uFadeLength - 0.5. For example, with uFadeLength 1.5 and d =
     * 0.75, smoothstep gives 0.5, so alpha is 0.5. RGB is scaled by |cos(uRotation)|.
     */
    private final String fragmentShaderSource = "#ifdef USE_VIDEO\n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "#endif\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "#ifdef USE_VIDEO\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "#else\n" +
            "uniform sampler2D sTexture;\n" +
            "#endif\n" +
            "uniform float uRotation;\n" +
            "uniform float uFadeLength;\n" +
            "void main() {\n" +
            "  vec2 tc = -abs(mod(abs(vTextureCoord), 2.0) - 1.0) + 1.0;\n" +
            "#ifdef USE_VIDEO\n" +
            "  vec4 pxl = texture2D(sTexture, (uSTMatrix*vec4(tc, 1.0, 1.0)).xy);\n" +
            "#else\n" +
            "  vec4 pxl = texture2D(sTexture, tc);\n" +
            "#endif\n" +
            "  float d = abs(vTextureCoord.x - 0.5);\n" +
            "  float a = mix(1.0, 0.0, smoothstep(0.5, uFadeLength - 0.5, d));\n" +
            "  gl_FragColor = vec4(pxl.rgb * abs(cos(uRotation)), a);\n" +
            "}\n";
    private int videoProgram;
    private int program;

    FadeShaderProgram(VerticalStripsRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Logs under the renderer's tag and throws, so any GL error stops the draw at the step named
     * by op.
     */
    private void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError " + error;
            Log.e(VerticalStripsRenderer.rendererName, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * The define is prepended so it is seen before the #ifdef blocks in both sources. A program
     * handle of 0 means compiling or linking failed.
     */
    private void createPrograms() {
        String vertexShader = "#define USE_VIDEO\n" + vertexShaderSource;
        String fragmentShader = "#define USE_VIDEO\n" + fragmentShaderSource;
        videoProgram = ShaderUtil.createProgram(vertexShader, fragmentShader);

        if (videoProgram == 0) {
            throw new RuntimeException("Could not create program");
        }

        vertexShader = vertexShaderSource;
        fragmentShader = fragmentShaderSource;
        program = ShaderUtil.createProgram(vertexShader, fragmentShader);
        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }

        locations[2] = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        locations[0] = GLES20.glGetAttribLocation(program, "aPosition");
        locations[3] = GLES20.glGetAttribLocation(program, "aTextureCoord");
        locations[1] = GLES20.glGetUniformLocation(program, "sTexture");
        locations[4] = GLES20.glGetUniformLocation(program, "uFadeLength");
        locations[5] = GLES20.glGetUniformLocation(program, "uRotation");

        videoLocations[2] = GLES20.glGetUniformLocation(videoProgram, "uMVPMatrix");
        videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[3] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
        videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoLocations[4] = GLES20.glGetUniformLocation(videoProgram, "uFadeLength");
        videoLocations[5] = GLES20.glGetUniformLocation(videoProgram, "uRotation");
        videoLocations[6] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
    }

    /**
     * The location arrays must exist before createPrograms writes into them. Calling draw without
     * init fails on the null arrays.
     */
    public void init() {
        locations = new int[7];
        videoLocations = new int[7];
        createPrograms();
    }

    public void draw(float rotation, float fadeLength, int vertexBufferId, int vertexBufferOffSet,
                     int texCoordBufferId, int texCoorBufferOffset, int drawType, int vertCount,
                     float[] mvpMatrix, int textureId, float[] stMatrix) {
        // A non-null stMatrix selects the video program and its locations. A null stMatrix uses
        // the 2D program.
        int[] sceneLocations = locations;
        if (stMatrix != null) {
            sceneLocations = videoLocations;
            GLES20.glUseProgram(videoProgram);
            // glUniform applies to the program currently in use, so this call has to come after
            // glUseProgram.
            GLES20.glUniformMatrix4fv(sceneLocations[6], 1, false, stMatrix, 0);
        } else {
            GLES20.glUseProgram(program);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("activetexture");
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Points the sampler at texture unit 0, which glActiveTexture selected above.
        GLES20.glUniform1i(sceneLocations[1], 0);
        // bind the vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Stride 12 bytes is three floats per position. The offset is given in floats and
        // multiplied by 4 to get bytes. Texture coordinates below use a 2-float, 8-byte stride.
        GLES20.glVertexAttribPointer(sceneLocations[0], 3, GLES20.GL_FLOAT, false, 12,
                vertexBufferOffSet * 4);
        GLES20.glEnableVertexAttribArray(sceneLocations[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId);
        GLES20.glVertexAttribPointer(sceneLocations[3], 2, GLES20.GL_FLOAT, false, 8,
                texCoorBufferOffset * 4);
        GLES20.glEnableVertexAttribArray(sceneLocations[3]);
        GLES20.glUniformMatrix4fv(sceneLocations[2], 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(sceneLocations[4], fadeLength);
        // Converts degrees to radians using 3.14. For example, 180 degrees gives about 3.14, and
        // |cos| of that is close to 1.
        GLES20.glUniform1f(sceneLocations[5], rotation * 3.14f / 180);
        checkGlError("uniformmatrix4");
        GLES20.glDrawArrays(drawType, 0, vertCount);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("glDrawArrays");
        // After drawing, the 2D texture binding on unit 0 is cleared.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        ShaderUtil.deleteProgram(program);
        ShaderUtil.deleteProgram(videoProgram);
    }
}
