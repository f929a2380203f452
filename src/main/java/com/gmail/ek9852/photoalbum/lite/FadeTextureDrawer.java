/*
 * Draws a textured primitive with every output channel scaled by a fade factor, using two GL
 * programs built from the same shader sources. One program samples an ordinary 2D texture. The
 * other is compiled with USE_VIDEO, samples an external OES texture and applies a SurfaceTexture
 * matrix. init must run on the GL thread before draw; it creates both programs and caches their
 * attribute and uniform locations. draw picks a program by whether stMatrix is null, and release
 * deletes both programs.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

class FadeTextureDrawer {
    final CleanRenderer renderer;
    private final String vertexShaderSource;
    private final String fragmentShaderSource;
    /**
     * Slot layout shared by both location arrays: 0 aPosition, 1 sTexture, 2 uMVPMatrix, 3
     * aTextureCoord, 4 uFade, 5 uSTMatrix; slot 5 is filled only in the video array.
     */
    private int[] programLocations;
    private int programId;
    private int[] videoProgramLocations;
    private int videoProgramId;

    /**
     * constructor
     */
    FadeTextureDrawer(CleanRenderer r) {
        renderer = r;
        // Under USE_VIDEO the y texture coordinate is flipped before uSTMatrix is applied, so an
        // input y of 0.25 becomes 0.75 and is then transformed by the SurfaceTexture matrix.
        vertexShaderSource = "" +
            "precision mediump float;" + "\n" +
            "uniform highp mat4 uMVPMatrix;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "uniform highp mat4 uSTMatrix;" + "\n" +
            "#endif" + "\n" +
            "attribute highp vec4 aPosition;" + "\n" +
            "attribute vec4 aTextureCoord;" + "\n" +
            "varying vec2 vTextureCoord;" + "\n" +
            "void main() {" + "\n" +
            "  gl_Position = uMVPMatrix * aPosition;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "  vec4 flipTextureCoord;" + "\n" +
            "  flipTextureCoord = aTextureCoord;" + "\n" +
            "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;" + "\n" +
            "  vTextureCoord = (uSTMatrix * flipTextureCoord).xy;" + "\n" +
            "#else" + "\n" +
            "  vTextureCoord = aTextureCoord.xy;" + "\n" +
            "#endif" + "\n" +
            "}" + "\n";

        // The extension directive comes ahead of the precision statement because GLSL ES expects
        // extension directives before other shader code; uFade multiplies alpha as well as color,
        // so a fade of 0.5 halves both.
        fragmentShaderSource = "" +
            "#ifdef USE_VIDEO" + "\n" +
            "#extension GL_OES_EGL_image_external : require" + "\n" +
            "#endif" + "\n" +
            "precision mediump float;" + "\n" +
            "varying vec2 vTextureCoord;" + "\n" +
            "#ifdef USE_VIDEO" + "\n" +
            "uniform samplerExternalOES sTexture;" + "\n" +
            "#else" + "\n" +
            "uniform sampler2D sTexture;" + "\n" +
            "#endif" + "\n" +
            "uniform float uFade;" + "\n" +
            "void main() {" + "\n" +
            "  vec4 pxl = texture2D(sTexture, vTextureCoord);" + "\n" +
            "  gl_FragColor = uFade * pxl;" + "\n" +
            "}" + "\n";
    }

    /**
     * Initialize the OpenGL ES stuff
     */
    public void init() {
        // Both arrays must exist before createPrograms writes locations into them.
        programLocations = new int[6];
        videoProgramLocations = new int[6];
        createPrograms();
    }

    /**
     * Draw a texture to a GL canvas.
     *
     * @param drawMode   The primitive type passed to glDrawArrays
     * @param matrix     A 4x4 transformation matrix
     * @param textureId  The texture to push into the canvas
     * @param stMatrix   The SurfaceTexture (video) transformation matrix, can be null
     */
    public void draw(float fade, FloatBuffer vertexBuffer, int drawMode, int vertexCount, float[] matrix, int textureId,
                     float[] stMatrix) {
        // The -1 buffer id and offset are read only by the buffer-object branch, which runs only
        // when vertexBuffer is null.
        drawInternal(fade, -1, -1, vertexBuffer, drawMode, vertexCount, matrix, textureId, stMatrix);
    }

    /**
     * Internal draw() method that can handle either a FloatBuffer vertex buffer, or a
     * vertex buffer object.
     */
    private void drawInternal(float fade, int deviceVertexBufferId, int vertexOffset,
                              FloatBuffer vertexBuffer, int drawMode, int vertexCount, float[] matrix,
                              int textureId, float[] stMatrix) {
        int attrPosition, uFade, uMatrix, attrTex, uTexture, uStMatrix;
        // A non-null stMatrix selects the video program; its uniform is set after glUseProgram
        // because glUniform calls write to the program currently in use.
        if (stMatrix != null) {
            uStMatrix = videoProgramLocations[5];
            GLES20.glUseProgram(videoProgramId);
            // Copy the SurfaceTexture matrix into the shader
            GLES20.glUniformMatrix4fv(uStMatrix, /*count=*/1, /*transpose=*/false, stMatrix, 0);
            attrPosition = videoProgramLocations[0];
            attrTex = videoProgramLocations[3];
            uFade = videoProgramLocations[4];
            uMatrix = videoProgramLocations[2];
            uTexture = videoProgramLocations[1];
        } else {
            GLES20.glUseProgram(programId);
            attrPosition = programLocations[0];
            attrTex = programLocations[3];
            uFade = programLocations[4];
            uMatrix = programLocations[2];
            uTexture = programLocations[1];
        }

        // activate the texture unit
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("activetexture");

        // bind the texture
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }

        // set fragment shader's sTexture value to use texture unit 0
        GLES20.glUniform1i(uTexture, 0);

        // Use the float buffer if given, else the vertex buffer object.
        if (vertexBuffer != null) {
            // Vertices are interleaved as five floats (x, y, z, u, v), so the stride is 20 bytes;
            // position 0 makes the position attribute read floats 0 to 2 of each vertex.
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(attrPosition, 3, GLES20.GL_FLOAT, false, 20,
                vertexBuffer);
            // Moving the buffer to float 3 makes the texture attribute start at u, reading floats
            // 3 and 4 of each vertex with the same 20-byte stride.
            vertexBuffer.position(3);
            GLES20.glEnableVertexAttribArray(attrPosition);

            GLES20.glVertexAttribPointer(attrTex, 2, GLES20.GL_FLOAT, false, 20,
                vertexBuffer);
            GLES20.glEnableVertexAttribArray(attrTex);
        } else {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, deviceVertexBufferId);
            // Offsets here are byte offsets into the bound buffer object: with vertexOffset 10,
            // positions start at byte 40 and texture coordinates at byte 52.
            GLES20.glVertexAttribPointer(attrPosition, 3, GLES20.GL_FLOAT, false,
                20, vertexOffset * 4);
            GLES20.glEnableVertexAttribArray(attrPosition);

            GLES20.glVertexAttribPointer(attrTex, 2, GLES20.GL_FLOAT, false,
                20, (vertexOffset + 3)  * 4);
            GLES20.glEnableVertexAttribArray(attrTex);
        }

        // Copy the model / view / projection matrix over.
        GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0);
        // fade
        GLES20.glUniform1f(uFade, fade);
        checkGlError("uniformmatrix4");
        // Draw the rect.
        GLES20.glDrawArrays(drawMode, 0, vertexCount);
        // Unbinding the array buffer lets later calls that pass a FloatBuffer supply client memory
        // instead of having their pointer read as an offset into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("glDrawArrays");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Logs and throws on the first pending GL error, so the loop body runs at most once.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * The video program is built first, and a program id of 0 from either build aborts with an
     * exception; a name the linker drops makes the lookup return -1.
     */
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

        programLocations[2] = GLES20.glGetUniformLocation(programId, "uMVPMatrix");
        programLocations[0] = GLES20.glGetAttribLocation(programId, "aPosition");
        programLocations[3] = GLES20.glGetAttribLocation(programId, "aTextureCoord");
        programLocations[4] = GLES20.glGetUniformLocation(programId, "uFade");
        programLocations[1] = GLES20.glGetUniformLocation(programId, "sTexture");

        videoProgramLocations[2] = GLES20.glGetUniformLocation(videoProgramId, "uMVPMatrix");
        videoProgramLocations[0] = GLES20.glGetAttribLocation(videoProgramId, "aPosition");
        videoProgramLocations[3] = GLES20.glGetAttribLocation(videoProgramId, "aTextureCoord");
        videoProgramLocations[4] = GLES20.glGetUniformLocation(videoProgramId, "uFade");
        videoProgramLocations[1] = GLES20.glGetUniformLocation(videoProgramId, "sTexture");
        videoProgramLocations[5] = GLES20.glGetUniformLocation(videoProgramId, "uSTMatrix");
    }

    /**
     * Deletes both programs; init has to run again before the next draw.
     */
    public void release() {
        ShaderUtil.deleteProgram(programId);
        ShaderUtil.deleteProgram(videoProgramId);
    }
}
