/*
 * Draws a full-screen textured quad whose alpha is set per pixel by up to six bands, so only those
 * bands of the image cover what is already in the framebuffer. One shader source pair is compiled
 * into four programs by prepending USE_VIDEO and/or VERT defines: image or external video texture,
 * and bands along x or along y. init() must run on the thread with a current GL context before
 * draw(); it compiles the programs, caches their locations and uploads the quad. Each draw() picks
 * a program from its arguments, and release() frees the programs and the buffer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class OverlayRenderer {
    private int plainProgram;
    private int videoProgram;
    private int vertProgram;
    private int videoVertProgram;
    private int vertexBuffer;
    /**
     * Every location array uses one layout: 0 aPosition, 1 sTexture, 2 aTextureCoord, 3 l, 4
     * uScreenSize, 5 uSTMatrix, with slot 5 filled only for the video programs.
     */
    private int[] plainLocations;
    private int[] videoLocations;
    private int[] vertLocations;
    private int[] videoVertLocations;
    /**
     * Read on every draw for viewWidth and viewHeight, which set uScreenSize.
     */
    final CleanRenderer surface;

    /**
     * With USE_VIDEO the y of the texture coordinate is mirrored first (0.2 becomes 0.8), then
     * multiplied by uSTMatrix; otherwise the coordinate passes through unchanged.
     */
    private final String vertexShaderSource =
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
     * uv maps the fragment to -1..1 across the screen, and each l[i] = (lo, hi, weight) adds
     * weight where lo < uv <= hi. uv.y is tested under VERT and uv.x otherwise. For example, with
     * uScreenSize 1000 wide and gl_FragCoord.x 750, uv.x = 0.5, so l[0] = (0, 1, 1) adds 1 and
     * l[1] = (-1, 0, 1) adds 0.
     */
    private final String fragmentShaderSource =
            "#ifdef USE_VIDEO\n" +
                    "#extension GL_OES_EGL_image_external : require\n" +
                    "#endif\n" +
                    "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "precision highp float;\n" +
                    "#else\n" +
                    "precision mediump float;\n" +
                    "#endif\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform vec2 uScreenSize;\n" +
                    "#ifdef USE_VIDEO\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "#else\n" +
                    "uniform sampler2D sTexture;\n" +
                    "#endif\n" +
                    "uniform vec3 l[6];\n" +
                    "void main() {\n" +
                    "  vec2 uv = 2. * gl_FragCoord.xy / uScreenSize.xy - 1.;\n" +
                    "  vec3 pxl = texture2D(sTexture, vTextureCoord).rgb;\n" +
                    "  float opaque;\n" +
                    "#ifdef VERT\n" +
                    "  opaque  = l[0].z * (1.0 - step(uv.y, l[0].x)) * step(uv.y, l[0].y);\n" +
                    "  opaque += l[1].z * (1.0 - step(uv.y, l[1].x)) * step(uv.y, l[1].y);\n" +
                    "  opaque += l[2].z * (1.0 - step(uv.y, l[2].x)) * step(uv.y, l[2].y);\n" +
                    "  opaque += l[3].z * (1.0 - step(uv.y, l[3].x)) * step(uv.y, l[3].y);\n" +
                    "  opaque += l[4].z * (1.0 - step(uv.y, l[4].x)) * step(uv.y, l[4].y);\n" +
                    "  opaque += l[5].z * (1.0 - step(uv.y, l[5].x)) * step(uv.y, l[5].y);\n" +
                    "#else\n" +
                    "  opaque  = l[0].z * (1.0 - step(uv.x, l[0].x)) * step(uv.x, l[0].y);\n" +
                    "  opaque += l[1].z * (1.0 - step(uv.x, l[1].x)) * step(uv.x, l[1].y);\n" +
                    "  opaque += l[2].z * (1.0 - step(uv.x, l[2].x)) * step(uv.x, l[2].y);\n" +
                    "  opaque += l[3].z * (1.0 - step(uv.x, l[3].x)) * step(uv.x, l[3].y);\n" +
                    "  opaque += l[4].z * (1.0 - step(uv.x, l[4].x)) * step(uv.x, l[4].y);\n" +
                    "  opaque += l[5].z * (1.0 - step(uv.x, l[5].x)) * step(uv.x, l[5].y);\n" +
                    "#endif\n" +
                    "  gl_FragColor = vec4(pxl, opaque);\n" +
                    "}\n";
    /**
     * Does no GL work, so it is safe to call without a context. init() must still follow before
     * draw().
     */
    OverlayRenderer (CleanRenderer surface) {
        this.surface = surface;

    }

    /**
     * Throws on the first error it finds, so the loop body runs at most once. The log line carries
     * the same text as the exception.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * The defines are prepended identically to both stages, so the vertex and fragment shaders of
     * each program agree on USE_VIDEO and VERT. A return of 0 from ShaderUtil.createProgram is
     * treated as a failed build and aborts setup. The location arrays must already be allocated,
     * which init() does.
     */
    private void createPrograms() {
        videoProgram = ShaderUtil.createProgram(
                "#define USE_VIDEO\n" + vertexShaderSource, "#define USE_VIDEO\n" + fragmentShaderSource);
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create video program");
        }
        plainProgram = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        if (plainProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        plainLocations[0] = GLES20.glGetAttribLocation(plainProgram, "aPosition");
        plainLocations[2] = GLES20.glGetAttribLocation(plainProgram, "aTextureCoord");
        plainLocations[1] = GLES20.glGetUniformLocation(plainProgram, "sTexture");
        plainLocations[3] = GLES20.glGetUniformLocation(plainProgram,"l");
        plainLocations[4] = GLES20.glGetUniformLocation(plainProgram,"uScreenSize");
        checkGlError("uniformmatrix4");

        videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[2] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
        videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoLocations[3] = GLES20.glGetUniformLocation(videoProgram,"l");
        videoLocations[4] = GLES20.glGetUniformLocation(videoProgram,"uScreenSize");
        // Only the USE_VIDEO variants declare uSTMatrix, so only their arrays get slot 5.
        videoLocations[5] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
        checkGlError("uniformmatrix4");

        videoVertProgram = ShaderUtil.createProgram(
                "#define USE_VIDEO\n#define VERT\n" + vertexShaderSource, "#define USE_VIDEO\n#define VERT\n" + fragmentShaderSource);
        if (videoVertProgram == 0) {
            throw new RuntimeException("Could not create video program");
        }
        vertProgram = ShaderUtil.createProgram("#define VERT\n" + vertexShaderSource, "#define VERT\n" + fragmentShaderSource);
        if (vertProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        vertLocations[0] = GLES20.glGetAttribLocation(vertProgram, "aPosition");
        vertLocations[2] = GLES20.glGetAttribLocation(vertProgram, "aTextureCoord");
        vertLocations[1] = GLES20.glGetUniformLocation(vertProgram, "sTexture");
        vertLocations[3] = GLES20.glGetUniformLocation(vertProgram,"l");
        vertLocations[4] = GLES20.glGetUniformLocation(vertProgram,"uScreenSize");
        checkGlError("uniformmatrix4");

        videoVertLocations[0] = GLES20.glGetAttribLocation(videoVertProgram, "aPosition");
        videoVertLocations[2] = GLES20.glGetAttribLocation(videoVertProgram, "aTextureCoord");
        videoVertLocations[1] = GLES20.glGetUniformLocation(videoVertProgram, "sTexture");
        videoVertLocations[3] = GLES20.glGetUniformLocation(videoVertProgram,"l");
        videoVertLocations[4] = GLES20.glGetUniformLocation(videoVertProgram,"uScreenSize");
        videoVertLocations[5] = GLES20.glGetUniformLocation(videoVertProgram, "uSTMatrix");
        checkGlError("uniformmatrix4");
    }

    /**
     * The arrays are allocated before createPrograms() because it writes into them.
     */
    public void init() {
        plainLocations = new int[6];
        videoLocations = new int[6];
        vertLocations = new int[6];
        videoVertLocations = new int[6];
        createPrograms();
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
        // Four corners in clip space with z 0, ordered top-left, bottom-left, bottom-right,
        // top-right, so a triangle fan covers the whole viewport.
        float[] vertex = {
                -1f,  1f, 0,
                -1f, -1f, 0,
                1f, -1f, 0,
                1f,  1f, 0
        };
        // GL reads the data straight from memory, so the buffer is direct and in native byte
        // order.
        FloatBuffer vertexBuff = ByteBuffer.allocateDirect(vertex.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuff.put(vertex);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        vertexBuff.position(0);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertex.length * 4,
                vertexBuff, GLES20.GL_STATIC_DRAW);
        // Unbinding leaves no array buffer bound. Later client-side attribute pointers then read
        // memory and are not taken as buffer offsets.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * A non-null stMatrix selects the external-texture video programs and a null one selects the
     * 2D ones. isVert selects bands along y. lines must hold at least 18 floats, the six (lo, hi,
     * weight) triples, and vertexTextureCoord supplies 2 floats for each of the 4 corners.
     */
    public void draw(FloatBuffer vertexTextureCoord, boolean isVert, float[] lines, int textureId,
                     float[] stMatrix) {
        int[] locations;
      // Draw texture
        if (stMatrix != null) {
            if (isVert) {
                GLES20.glUseProgram(videoVertProgram);
                locations = videoVertLocations;
            } else {
                GLES20.glUseProgram(videoProgram);
                locations = videoLocations;
            }
            GLES20.glUniformMatrix4fv(locations[5], 1, false, stMatrix, 0);
        } else {
            if (isVert) {
                locations = vertLocations;
                GLES20.glUseProgram(vertProgram);
            }
            else {
                locations = plainLocations;
                GLES20.glUseProgram(plainProgram);
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The bind target must match the sampler type compiled into the chosen program:
        // samplerExternalOES for video and sampler2D otherwise.
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // Ties the sampler to unit 0, which was made active just above.
        GLES20.glUniform1i(locations[1], 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // Positions come from the uploaded buffer at offset 0, with 3 floats (12 bytes) per
        // vertex.
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(locations[0]);
        // The texture coordinates below come from client memory, so the buffer must be unbound
        // first.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        vertexTextureCoord.position(0);
        GLES20.glVertexAttribPointer(locations[2], 2, GLES20.GL_FLOAT, false, 8, vertexTextureCoord);
        GLES20.glEnableVertexAttribArray(locations[2]);

        // Uploads six vec3 values, 18 floats, from the start of lines.
        GLES20.glUniform3fv(locations[3], 6, lines, 0);
        // These sizes must match the viewport for uv to run from -1 to 1 across the drawn area.
        GLES20.glUniform2f(locations[4], surface.viewWidth, surface.viewHeight);
        checkGlError("uniformmatrix4");

        // Source alpha is the band weight, so where no band matches (alpha 0) the existing
        // framebuffer pixels stay unchanged.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The four corners draw as a fan of two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("glDrawArrays");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The handles are not reset, so init() must run again before any further draw().
     */
    public void release() {
        ShaderUtil.deleteProgram(plainProgram);
        ShaderUtil.deleteProgram(videoProgram);
        ShaderUtil.deleteProgram(vertProgram);
        ShaderUtil.deleteProgram(videoVertProgram);
        int[] buffers = new int[1];
        buffers[0] = vertexBuffer;
        GLES20.glDeleteBuffers(1, buffers, 0);

    }
}
