/*
 * Draws a full-screen quad textured with a still image or a video frame, showing the picture only
 * inside up to six circles and a faint dark halo outside them. initialize compiles a video and an
 * image variant of one shader pair, caches their locations and uploads the quad corners to a
 * vertex buffer. draw picks the variant by whether a texture matrix is given and blends the result
 * over what is already drawn, and release frees the programs and the buffer. initialize must run
 * before draw, with the GL context current.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class SpotlightRenderer {
    final CleanRenderer owner;
    /**
     * Both arrays use one layout: 0 aPosition, 1 sTexture, 2 the circle array c, 3 aTextureCoord,
     * 4 uScreenSize, and 5 uSTMatrix, which only the video program fills.
     */
    private int[] imageLocations, videoLocations;
    private int imageProgram, videoProgram;
    private int vertexBuffer;
    /**
     * With USE_VIDEO defined, the texture y is flipped (y becomes 1 - y) before being multiplied
     * by uSTMatrix; the image variant passes the coordinate through.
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
     * Each c[i] is a circle (x, y, radius), and s = radius - distance is positive inside it.
     * Inside any circle opaque becomes 1 and the pixel shows at full alpha. Outside, the output is
     * black with alpha 0.2*exp(5*s/radius), taking the largest value over the circles. For
     * example, a point at 1.1 radius gives s = -0.1r, exp(-0.5) ≈ 0.61 and alpha ≈ 0.12, which
     * falls to about 0.001 one radius out.
     */
    private final String fragmentSource =
            "#ifdef USE_VIDEO\n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "#endif\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform vec2 uScreenSize;\n" +
            "#ifdef USE_VIDEO\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "#else\n" +
            "uniform sampler2D sTexture;\n" +
            "#endif\n" +
            "uniform vec3 c[6];\n" +
            "void main() {\n" +
            // center to origin and correct for aspect ratio
            "  vec2 uv = 2. * gl_FragCoord.xy / uScreenSize.xy - 1.;\n" +
            "  uv.x *= uScreenSize.x / uScreenSize.y;\n" +
            "  vec3 pxl = texture2D(sTexture, vTextureCoord).rgb;\n" +
            "  float opaque;\n" +
            "  float s, shadow;\n" +
            "  s = c[0].z - distance(c[0].xy, uv);\n" +
            "  opaque = 1.0 - step(s, 0.0);\n" +
            "  shadow = exp(5.*s/c[0].z);\n" +
            "  s = c[1].z - distance(c[1].xy, uv);\n" +
            "  opaque += 1.0 - step(s, 0.0);\n" +
            "  shadow = max(shadow, exp(5.*s/c[1].z));\n" +
            "  s = c[2].z - distance(c[2].xy, uv);\n" +
            "  opaque += 1.0 - step(s, 0.0);\n" +
            "  shadow = max(shadow, exp(5.*s/c[2].z));\n" +
            "  s = c[3].z - distance(c[3].xy, uv);\n" +
            "  opaque += 1.0 - step(s, 0.0);\n" +
            "  shadow = max(shadow, exp(5.*s/c[3].z));\n" +
            "  s = c[4].z - distance(c[4].xy, uv);\n" +
            "  opaque += 1.0 - step(s, 0.0);\n" +
            "  shadow = max(shadow, exp(5.*s/c[4].z));\n" +
            "  s = c[5].z - distance(c[5].xy, uv);\n" +
            "  opaque += 1.0 - step(s, 0.0);\n" +
            "  shadow = max(shadow, exp(5.*s/c[5].z));\n" +
            "  opaque = clamp(opaque, 0.0, 1.0);\n" +
            "  gl_FragColor = vec4(pxl*opaque, opaque + (1.0-opaque)*shadow*0.2);\n" +
            "}\n";

    /**
     * Logs the first pending GL error and throws a RuntimeException naming op.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Prefixing both sources with USE_VIDEO switches to the external sampler and the matrix
     * transform, and a 0 from ShaderUtil counts as failure. This method writes into the location
     * arrays, so they must already exist.
     */
    private void createPrograms()
    {
        videoProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vertexSource, "#define USE_VIDEO\n" + fragmentSource);
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        imageProgram = ShaderUtil.createProgram(vertexSource, fragmentSource);
        if (imageProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        imageLocations[0] = GLES20.glGetAttribLocation(imageProgram, "aPosition");
        imageLocations[3] = GLES20.glGetAttribLocation(imageProgram, "aTextureCoord");
        imageLocations[1] = GLES20.glGetUniformLocation(imageProgram, "sTexture");
        imageLocations[2] = GLES20.glGetUniformLocation(imageProgram, "c");
        imageLocations[4] = GLES20.glGetUniformLocation(imageProgram, "uScreenSize");
        checkGlError("uniformmatrix4");
        videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[3] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
        videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoLocations[2] = GLES20.glGetUniformLocation(videoProgram, "c");
        videoLocations[4] = GLES20.glGetUniformLocation(videoProgram, "uScreenSize");
        videoLocations[5] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
        checkGlError("uniformmatrix4");
    }

    SpotlightRenderer(CleanRenderer owner)
    {
        this.owner = owner;
    }

    public void initialize()
    {
        imageLocations = new int[6];
        videoLocations = new int[6];
        createPrograms();
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer =  buffers[0];
        // Clip-space corners in the order top-left, bottom-left, bottom-right, top-right, which a
        // triangle fan turns into a quad covering the viewport.
        float[] vertices = {
            -1.0f, 1.0f, 0.0f,
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
        };
        // The buffer is direct and in native order so GL can read its 12 floats × 4 bytes = 48
        // bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(vertices);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // put left the position at the end, so it is rewound for glBufferData to read from the
        // first float.
        fb.position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, fb, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * A non-null mSTMatrix selects the video program and an external OES texture, while null
     * selects the image program and a 2D texture. textureBuffer must hold 4 (u, v) pairs in the
     * corner order, and spots must hold 18 floats.
     */
    public void draw(FloatBuffer textureBuffer, float[] spots, int texID, float[] mSTMatrix)
    {
        int[] locations;
        if(mSTMatrix != null) {
            locations = videoLocations;
            GLES20.glUseProgram(videoProgram);
            GLES20.glUniformMatrix4fv(locations[5], 1, false, mSTMatrix, 0);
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

        // Enable vertex
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 3 * 4, 0);
        GLES20.glEnableVertexAttribArray(locations[0]);
        // The buffer is unbound here because, while a buffer is bound, GL would take the next
        // pointer as an offset into it instead of client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Enable uv
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glEnableVertexAttribArray(locations[3]);

        // Circle coordinates use the shader's uv space, where the screen centre is (0,0), y runs
        // from -1 at the bottom to 1 at the top, and x is scaled by width/height. On a 1920x1080
        // view the right edge is therefore x ≈ 1.78.
        GLES20.glUniform3fv(locations[2], 6, spots, 0);
        // This must be the viewport size in pixels, because the shader divides gl_FragCoord by it.
        GLES20.glUniform2f(locations[4], owner.viewWidth, owner.viewHeight);

        checkGlError("uniformmatrix4");

        // Alpha blending lets the halo's low alpha darken the layer beneath, while alpha 1 inside
        // the circles replaces it. Blending is switched off again so later draws are unaffected.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("glDrawArrays");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release()
    {
        ShaderUtil.deleteProgram(imageProgram);
        ShaderUtil.deleteProgram(videoProgram);
        int[] t = new int[1];
        t[0] = vertexBuffer;
        GLES20.glDeleteBuffers(1, t, 0);
    }
}
