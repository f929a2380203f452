/*
 * Draws a full-screen quad that copies a still image or a video frame unchanged onto the viewport.
 * initialize compiles a video and an image variant of one shader pair and stores the quad corners
 * in a vertex buffer. draw picks the variant by whether a texture matrix is passed, and release
 * frees both programs and the buffer. initialize must run before draw, with the GL context
 * current.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class TextureRenderer {
    final CleanRenderer owner;
    /**
     * Both arrays share one layout: 0 aPosition, 1 sTexture, 2 aTextureCoord, and 3 uSTMatrix,
     * which only the video program sets.
     */
    private int[] imageLocations, videoLocations;
    private int imageProgram, videoProgram;
    private int vertexBuffer;
    /**
     * The video variant flips the texture y (1 - y) before applying uSTMatrix, while the image
     * variant uses the coordinate as given.
     */
    private final String vertexSource =
            "precision highp float;\n" +
                    "#ifdef USE_VIDEO\n" +
                    "uniform highp mat4 uSTMatrix;\n" +
                    "#endif\n" +
                    "attribute highp vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = aPosition;\n" +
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
     * Outputs the sampled texel with its alpha. draw sets no blending, so the quad overwrites
     * whatever lies beneath it.
     */
    private final String fragmentSource =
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
                    "void main() {\n" +
                    "  vec4 pxl = texture2D(sTexture, vTextureCoord);\n" +
                    "  gl_FragColor = pxl;\n" +
                    "}\n";

    /**
     * Logs the first pending GL error, then throws a RuntimeException naming op.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
    private void createPrograms()
    {
        // Prefixing USE_VIDEO to both sources yields the external-sampler variant, and a 0 from
        // ShaderUtil means failure.
        videoProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vertexSource, "#define USE_VIDEO\n" + fragmentSource);
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        imageProgram = ShaderUtil.createProgram(vertexSource, fragmentSource);
        if (imageProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        imageLocations[0] = GLES20.glGetAttribLocation(imageProgram, "aPosition");
        imageLocations[2] = GLES20.glGetAttribLocation(imageProgram, "aTextureCoord");
        imageLocations[1] = GLES20.glGetUniformLocation(imageProgram, "sTexture");
        checkGlError("uniformmatrix4");
        videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[2] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
        videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoLocations[3] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
        checkGlError("uniformmatrix4");
    }

    TextureRenderer(CleanRenderer owner)
    {
        this.owner = owner;
    }

    public void initialize() {
        // The arrays are created before createPrograms writes locations into them.
        imageLocations = new int[4];
        videoLocations = new int[4];
        createPrograms();
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer =  buffers[0];
        // Corners in fan order (top-left, bottom-left, bottom-right, top-right), spanning clip
        // space from -1 to 1.
        float[] vertices = {
                -1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f,
        };
        // The buffer is 12 floats × 4 bytes = 48 bytes, direct and native-ordered so GL can read
        // it.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(vertices);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The buffer is rewound after put so glBufferData starts at the first float.
        fb.position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * textureBuffer holds four (u, v) pairs in the same corner order. A non-null mSTMatrix means
     * texID is an external OES texture, and null means a 2D texture.
     */
    public void draw(FloatBuffer textureBuffer, int texID, float[] mSTMatrix)
    {
        int[] locations;
        if(mSTMatrix != null) {
            locations = videoLocations;
            GLES20.glUseProgram(videoProgram);
            GLES20.glUniformMatrix4fv(locations[3], 1, false, mSTMatrix, 0);
        } else {
            locations = imageLocations;
            GLES20.glUseProgram(imageProgram);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if (mSTMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
        }
        GLES20.glUniform1i(locations[1], 0);

        // Enable vertexBuffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(locations[0]);
        // The buffer is unbound so the next pointer call reads textureBuffer from client memory,
        // not as an offset into the vertex buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Enable uv
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(locations[2], 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glEnableVertexAttribArray(locations[2]);

        checkGlError("uniformmatrix4");
        // Four vertices drawn as a fan form the two triangles of the quad.
        GLES20.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        checkGlError("glDrawArrays");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Only the 2D binding on texture unit 0 is cleared here.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release()
    {
        // This must run with the same GL context that initialize used.
        ShaderUtil.deleteProgram(imageProgram);
        ShaderUtil.deleteProgram(videoProgram);
        int[] t = new int[1];
        t[0] = vertexBuffer;
        GLES20.glDeleteBuffers(1, t, 0);
    }
}
