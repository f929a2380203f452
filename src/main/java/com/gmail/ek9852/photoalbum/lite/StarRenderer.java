/*
 * Draws a full-screen quad that shows a texture through a rotating, time-animated alpha mask,
 * blended over what is already in the framebuffer. Both GL programs come from the same shader
 * sources: one has USE_VIDEO defined, for external OES video textures with a texture transform
 * matrix, and the other samples ordinary 2D textures. draw picks between them by whether a matrix
 * is passed. initialize must run with a current GL context before draw, and release deletes the GL
 * objects it made; time and view size are read from the shared CleanRenderer.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class StarRenderer {
    /**
     * Positions pass straight through as clip coordinates. In video mode the texture y is flipped
     * to 1 - y before uSTMatrix is applied, so the matrix sees the flipped coordinate.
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
     * uv centres gl_FragCoord on the view, with y running from -0.5 to 0.5 and x scaled by the
     * aspect ratio (a 1080x1920 view gives x in about -0.28..0.28). star divides p by
     * exp(x*0.4-3), so a larger uStarScale grows the shape: at 7.5 the divisor is 1, and at 5 it
     * is about 0.37. Alpha is 1 where a < 0.1 and fades to 0 by mx (0.11 when the scale is 5),
     * while RGB is always the texture colour.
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
                    "uniform float uStarScale;\n" +
                    "uniform float time;\n" +
                    "mat2 mm2(in float theta) {\n" +
                    "  float c = cos(theta);\n" +
                    "  float s = sin(theta);\n" +
                    "  return mat2(c,-s,s,c);\n" +
                    "}\n" +
                    "float star(in vec2 p, const in float x) {\n" +
                    "    p = p/exp(x*.4-3.);\n" +
                    "    p *= mm2(time*1.2);\n" +
                    "    vec2 q = abs(p);\n" +
                    "    float pen1 = max(max(q.x*1.176-p.y*0.385, q.x*0.727+p.y), -p.y*1.237);\n" +
                    "    float pen2 = max(max(q.x*1.176+p.y*0.385, q.x*0.727-p.y), p.y*1.237)*0.619;\n" +
                    "    float a = (pen1-pen2)*4.;\n" +
                    "    float mx = clamp(0.1+1./x*0.05,0.,10.);\n" +
                    "    a = 1.-smoothstep(0.1,mx,a);\n" +
                    "    return a;\n" +
                    "}\n" +
                    "void main() {\n" +
                    "  vec2 uv = gl_FragCoord.xy / uScreenSize.xy - 0.5;\n" +
                    "  uv.x *= uScreenSize.x/uScreenSize.y;\n" +
                    "  vec3 pxl = texture2D(sTexture, vTextureCoord).rgb;\n" +
                    "  float opaque;\n" +
                    "  opaque = star(uv, uStarScale);\n" +
                    "   gl_FragColor = vec4(pxl, opaque);\n" +
                    "}\n";
    /**
     * Supplies elapsedTime in milliseconds and the view width and height read on each draw.
     */
    final CleanRenderer renderState;
    private int program, videoProgram;
    private int vertexBuffer;
    /**
     * Index layout shared by both arrays: 0 aPosition, 1 sTexture, 2 aTextureCoord, 3 uStarScale,
     * 4 uScreenSize, 5 time, 6 uSTMatrix (filled only for the video program).
     */
    private int[] locations, videoLocations;

    StarRenderer(CleanRenderer renderState) {
        this.renderState = renderState;
    }

    /**
     * The loop body throws, so only the first pending GL error is logged and reported.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(CleanRenderer.rendererName, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    private void createPrograms() {
        // The define is prepended so the #ifdef USE_VIDEO blocks in both shaders are compiled in
        // for this program.
        videoProgram = ShaderUtil.createProgram("#define USE_VIDEO\n" + vertexShaderSource, "#define USE_VIDEO\n" + fragmentShaderSource);
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create video program");
        }

        program = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }

        // The lookup results are not checked; by the GL rules a uniform location of -1 makes later
        // glUniform calls on it no-ops.
        locations[0] = GLES20.glGetAttribLocation(program, "aPosition");
        locations[2] = GLES20.glGetAttribLocation(program, "aTextureCoord");

        locations[1] = GLES20.glGetUniformLocation(program, "sTexture");

        locations[3] = GLES20.glGetUniformLocation(program, "uStarScale");
        locations[5] = GLES20.glGetUniformLocation(program, "time");
        locations[4] = GLES20.glGetUniformLocation(program, "uScreenSize");

        checkGlError("uniformmatrix4");

        videoLocations[0] = GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[2] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");

        videoLocations[1] = GLES20.glGetUniformLocation(videoProgram, "sTexture");

        videoLocations[3] = GLES20.glGetUniformLocation(videoProgram, "uStarScale");
        videoLocations[5] = GLES20.glGetUniformLocation(videoProgram, "time");
        videoLocations[4] = GLES20.glGetUniformLocation(videoProgram, "uScreenSize");
        // uSTMatrix is declared only under USE_VIDEO, so it is looked up for the video program
        // alone.
        videoLocations[6] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");

        checkGlError("uniformmatrix4");
    }

    public void initialize() {
        // The arrays are allocated here, before createPrograms writes into them, so initialize has
        // to come first.
        locations = new int[7];
        videoLocations = new int[7];
        createPrograms();
        int[] vertexBuffers = new int[1];
        GLES20.glGenBuffers(1, vertexBuffers, 0);
        vertexBuffer = vertexBuffers[0];

        // The corners run top-left, bottom-left, bottom-right, top-right, which a triangle fan
        // turns into two triangles covering all of clip space.
        float[] floatVertices = {
                -1.0f, 1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f
        };

        // GL needs a direct buffer in native byte order: 12 floats at 4 bytes each make 48 bytes.
        FloatBuffer vertices = ByteBuffer.allocateDirect(floatVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(floatVertices);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        ((Buffer) vertices).position(0);
        // put moved the position to the end, so it was reset to 0 so the upload starts at the
        // first float.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, floatVertices.length * 4, vertices, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * textureCoordinates must hold four u,v pairs in the same corner order as the quad. A null
     * stMatrix selects the 2D program and a GL_TEXTURE_2D texture; otherwise the OES program and
     * an external texture are used.
     */
    public void draw(FloatBuffer textureCoordinates, float scale, int texture, float[] stMatrix) {
        int[] locations;
        if (stMatrix != null) {
            GLES20.glUseProgram(videoProgram);
            locations = videoLocations;
            // glUniform applies to the program in use, so this call has to follow glUseProgram.
            GLES20.glUniformMatrix4fv(locations[6], 1, false, stMatrix, 0);
        } else {
            GLES20.glUseProgram(program);
            locations = this.locations;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        // The sampler reads texture unit 0, the unit activated and bound just above.
        GLES20.glUniform1i(locations[1], 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The stride is 12 bytes (three floats per vertex) from offset 0 of the bound buffer.
        // Unbinding afterwards keeps the pointer, which GL captured at this call.
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 12, 0);
        GLES20.glEnableVertexAttribArray(locations[0]);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        ((Buffer) textureCoordinates).position(0);
        // With no array buffer bound, this pointer is read from client memory, eight bytes (two
        // floats) per vertex.
        GLES20.glVertexAttribPointer(locations[2], 2, GLES20.GL_FLOAT, false, 8, textureCoordinates);
        GLES20.glEnableVertexAttribArray(locations[2]);

        // Milliseconds become seconds, which drive the shader's rotation of time*1.2 radians.
        GLES20.glUniform1f(locations[5], renderState.elapsedTime / 1000F);
        GLES20.glUniform1f(locations[3], scale);
        GLES20.glUniform2f(locations[4], renderState.viewWidth, renderState.viewHeight);

        checkGlError("uniformmatrix4");

        // Source alpha blending lets the mask's alpha show the texture only inside the shape.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("glDrawArrays");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Unbinding leaves unit 0 with no 2D texture after the draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Frees both programs and the quad buffer made in initialize; it needs the same GL context to
     * be current.
     */
    public void release() {
        ShaderUtil.deleteProgram(program);
        ShaderUtil.deleteProgram(videoProgram);
        GLES20.glDeleteBuffers(1, new int[]{vertexBuffer}, 0);
    }
}
