/*
 * Draws a full-screen quad showing a texture through a circular vignette, blended over whatever is
 * already drawn. Fragments closer to the centre than c[0] get alpha 1, those closer than c[1] get
 * an extra 0.2, and all others are transparent. Like the fade drawer, it keeps a plain program and
 * a USE_VIDEO program, chosen by whether stMatrix is null. init builds both programs and uploads a
 * static buffer of corner positions. draw reads texture coordinates from a client buffer and the
 * view size from the renderer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class VignetteDrawer {
    final CleanRenderer renderer;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    /**
     * Slot layout shared by both location arrays: 0 aPosition, 1 sTexture, 2 c, 3 aTextureCoord, 4
     * uScreenSize, 5 uSTMatrix; slot 5 is filled only in the video array.
     */
    private int[] programLocations;
    private int programId;
    private int[] videoProgramLocations;
    private int videoProgramId;
    /**
     * Buffer object id holding the four quad corners; it is created in init and deleted in
     * release.
     */
    private int vertexBuffer;

    /**
     * constructor
     */
    VignetteDrawer(CleanRenderer r) {
        renderer = r;
        // No MVP matrix is applied, because the positions are already clip-space corners.
        vertexShaderSource = "" +
            "precision highp float;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "uniform highp mat4 uSTMatrix;" + "\n" +
            "#endif" + "\n" +
            "attribute highp vec4 aPosition;" + "\n" +
            "attribute vec4 aTextureCoord;" + "\n" +
            "varying vec2 vTextureCoord;" + "\n" +
            "void main() {" + "\n" +
            "  gl_Position = aPosition;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "  vec4 flipTextureCoord;" + "\n" +
            "  flipTextureCoord = aTextureCoord;" + "\n" +
            "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;" + "\n" +
            "  vTextureCoord = (uSTMatrix * flipTextureCoord).xy;" + "\n" +
            "#else" + "\n" +
            "  vTextureCoord = aTextureCoord.xy;" + "\n" +
            "#endif" + "\n" +
            "}" + "\n";
        // uv maps the pixel to the range -1 to 1 and scales x by the aspect ratio so distance is
        // circular; on 1920x1080 the right edge gives x of about 1.78. With radii 0.5 and 0.8, a
        // distance of 0.3 yields 1.2, a distance of 0.6 yields 0.2 and a distance of 0.9 yields 0.
        fragmentShaderSource = "" +
            "#ifdef USE_VIDEO" + "\n" +
            "#extension GL_OES_EGL_image_external : require" + "\n" +
            "#endif" + "\n" +
            "precision mediump float;" + "\n" +
            "varying vec2 vTextureCoord;" + "\n" +
            "uniform vec2 uScreenSize;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "uniform samplerExternalOES sTexture;" + "\n" +
            "#else" + "\n" +
            "uniform sampler2D sTexture;" + "\n" +
            "#endif" + "\n" +
            "uniform float c[2];" + "\n" +
            "void main() {" + "\n" +
            "  vec2 uv = 2. * gl_FragCoord.xy / uScreenSize.xy - 1.;" + "\n" +
            "  uv.x *= uScreenSize.x / uScreenSize.y;" + "\n" +
            "  vec3 pxl = texture2D(sTexture, vTextureCoord).rgb;" + "\n" +
            "  float opaque;" + "\n" +
            "  float s = length(uv);" + "\n" +
            "  opaque = 1.0 - step(c[0], s);" + "\n" +
            "  opaque += 0.2 * (1.0 - step(c[1], s));" + "\n" +
            "  gl_FragColor = vec4(pxl, opaque);" + "\n" +
            "}" + "\n"
        ;
    }

    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    private void createPrograms() {
        videoProgramId =
            ShaderUtil.createProgram("#define USE_VIDEO" + "\n" + vertexShaderSource,
                "#define USE_VIDEO" + "\n" + fragmentShaderSource);
        if (videoProgramId == 0) {
            throw new RuntimeException("Could not create program");
        }

        programId = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        if (programId == 0) {
            throw new RuntimeException("Could not create program");
        }

        programLocations[0] = GLES20.glGetAttribLocation(programId, "aPosition");
        programLocations[3] = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        programLocations[1] = GLES20.glGetUniformLocation(programId, "sTexture");
        programLocations[2] = GLES20.glGetUniformLocation(programId, "c");
        programLocations[4] = GLES20.glGetUniformLocation(programId, "uScreenSize");
        // The same label is reused here, so a logged error names uniformmatrix4 even though the
        // failing step was a location lookup.
        checkGlError("uniformmatrix4");

        videoProgramLocations[0] = GLES20.glGetAttribLocation(videoProgramId, "aPosition");
        videoProgramLocations[3] = GLES20.glGetAttribLocation(videoProgramId, "aTextureCoord");
        videoProgramLocations[1] = GLES20.glGetUniformLocation(videoProgramId, "sTexture");
        videoProgramLocations[2] = GLES20.glGetUniformLocation(videoProgramId, "c");
        videoProgramLocations[4] = GLES20.glGetUniformLocation(videoProgramId, "uScreenSize");
        videoProgramLocations[5] = GLES20.glGetUniformLocation(videoProgramId, "uSTMatrix");
        checkGlError("uniformmatrix4");
    }

    /**
     * Initialize the shader program
     */
    public void init() {
        programLocations = new int[6];
        videoProgramLocations = new int[6];
        createPrograms();

        // Creates a buffer holding four xyz corners covering clip space, in the order top-left,
        // bottom-left, bottom-right, top-right, for a triangle fan.
        int[] list = new int[1];
        GLES20.glGenBuffers(1, list, 0);
        vertexBuffer = list[0];
        float positionData[] = {
            // vertex position
            -1.f, 1.f, 0.f,
            -1.f, -1.f, 0.f,
            1.f, -1.f, 0.f,
            1.f, 1.f, 0.f,
        };
        FloatBuffer vertexBufferLocal;
        // glBufferData needs a direct, native-order buffer; 12 floats at 4 bytes each give 48
        // bytes.
        vertexBufferLocal = ByteBuffer.allocateDirect(positionData.length
            * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBufferLocal.put(positionData);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // put advanced the buffer position to its end, so it is reset to 0 before the upload.
        vertexBufferLocal.position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
            positionData.length * 4,
            vertexBufferLocal,
            GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Draw a texture to a GL canvas.
     *
     * @param textureId  The texture to push into the canvas
     * @param stMatrix   The SurfaceTexture (video) transformation matrix, can be null
     */
    public void draw(
        FloatBuffer texVertexBuffer, float[] radius, int textureId, float[] stMatrix) {
        int[] locations;
        if (stMatrix != null) {
            locations = videoProgramLocations;
            GLES20.glUseProgram(videoProgramId);
            // Copy the SurfaceTexture matrix into the shader
            GLES20.glUniformMatrix4fv(locations[5], 1, false, stMatrix, 0);
        } else {
            locations = programLocations;
            GLES20.glUseProgram(programId);
        }

        // activate the texture unit
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // bind the texture
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }

        // set fragment shader's sTexture value to use texture unit 0
        GLES20.glUniform1i(locations[1], 0);

        // Positions come from the buffer object at a tight 12-byte stride; unbinding afterwards
        // keeps that attribute tied to the buffer, but the buffer must be unbound before the
        // texture-coordinate call.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT,false, 12,  0);
        GLES20.glEnableVertexAttribArray(locations[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Texture coordinates are read from client memory as two tightly packed floats per vertex,
        // at least four vertices, in the same corner order as the positions.
        texVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false, 8, texVertexBuffer);
        GLES20.glEnableVertexAttribArray(locations[3]);

        // vignette radii
        GLES20.glUniform1fv(locations[2], 2, radius, 0);
        // screen size
        GLES20.glUniform2f(locations[4], renderer.viewWidth, renderer.viewHeight);
        checkGlError("uniformmatrix4");
        // Draw the rect.
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending is enabled only around this draw and disabled right after, so the vignette
        // alpha mixes the texture over existing pixels without affecting later draws.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("glDrawArrays");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Deletes both programs and the corner buffer; init must run again before reuse.
     */
    public void release() {
        ShaderUtil.deleteProgram(programId);
        ShaderUtil.deleteProgram(videoProgramId);
        int[] list = new int[1];
        list[0] = vertexBuffer;
        GLES20.glDeleteBuffers(1, list, 0);
    }
}
