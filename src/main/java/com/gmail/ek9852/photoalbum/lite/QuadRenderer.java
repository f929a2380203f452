package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * Draws textured geometry with one of two programs compiled from the same source. One samples
 * external textures, the other samples plain 2D textures. init must run on the GL thread with a
 * current context before draw.
 */
class QuadRenderer {
    private static String TAG = "NormalEffect";
    /**
     * Slots in both location arrays. Only the video program fills the STMATRIX slot.
     */
    private static final int PROGRAM_THINGS_IDX_VERTEX = 0;
    private static final int PROGRAM_THINGS_IDX_SAMPLER = 1;
    private static final int PROGRAM_THINGS_IDX_MVPMATRIX = 2;
    private static final int PROGRAM_THINGS_IDX_TCOORD = 3;
    private static final int PROGRAM_THINGS_IDX_STMATRIX = 4;
    private static final int PROGRAM_THINGS_IDX_COUNT = 5;
    private int videoProgram;
    private int plainProgram;
    private int[] videoLocations;
    private int[] plainLocations;
    /**
     * With USE_VIDEO, the texture y is flipped and then transformed by uSTMatrix. For example,
     * (0.3, 0.2) becomes (0.3, 0.8) before the matrix applies.
     */
    private final String vertexShader =
            "precision mediump float;\n"        +
            "uniform highp mat4 uMVPMatrix;\n" +

            // Transformation matrix for video texture positions.
            "#ifdef USE_VIDEO\n" +
            "uniform highp mat4 uSTMatrix;\n" +
            "#endif\n" +

            // "in" attributes.
            "attribute highp vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n"   +

            // Declare "varying" variables to be passed into fragment shaders.
            "varying vec2 vTextureCoord;\n"     +
            "void main() {\n"                   +

            // "Gl_Position" is a magic variable that holds the screen position of the
            // vertex.  It takes as input the standard {X, Y, Z, W} vertex coordinates, which
            // we supply as a vec4.  The matrix is applied to transform the coordinates.
            "  gl_Position = uMVPMatrix * aPosition;\n" +

            // Transform the texture coordinate by the video matrix (if using video) and
            // pass it into the fragment shaders.
            "#ifdef USE_VIDEO\n" +
            "  vec4 flipTextureCoord;\n" +
            "  flipTextureCoord = aTextureCoord;\n" +
            "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;\n" +
            "  vTextureCoord = (uSTMatrix * flipTextureCoord).xy;\n" +
            "#else\n" +
            "  vTextureCoord = aTextureCoord.xy;\n"        +
            "#endif\n" +
            "}\n";

    /**
     * The external-image extension is required only in the video variant, where the sampler is
     * samplerExternalOES.
     */
    private final String fragmentShader =
            "#ifdef USE_VIDEO\n" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "#endif\n" +
            "precision mediump float;\n"                +

            // "in" attributes.
            "varying vec2 vTextureCoord;\n"             +

            // The "texture2D()" call is declared in the shader language.
            "#ifdef USE_VIDEO\n" +
            "uniform samplerExternalOES sTexture;\n"    +
            "#else\n" +
            "uniform sampler2D sTexture;\n"    +
            "#endif\n" +

            "void main() {\n"                           +
            "  vec4 pxl = texture2D(sTexture, vTextureCoord);\n" +
            "  gl_FragColor = pxl;\n" +
            "}\n";

    // draw a texture
    private void drawTexture(int vbo, int mode, FloatBuffer fvb, int offset, int count, float[] mvpMatrix,
                             int textureId, float[] stMatrix) {
        // set each shader's thing
        int[] locations;
        if (stMatrix != null) {
            locations = videoLocations;
            GLES20.glUseProgram(videoProgram);
            // uSTMatrix
            GLES20.glUniformMatrix4fv(locations[4], 1, false, stMatrix, 0);
        } else {
            locations = plainLocations;
            GLES20.glUseProgram(plainProgram);
        }
        // The sampler uniform is set to unit 0, so the texture has to be bound on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("activetexture");
        // textureId
        if (stMatrix != null) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        // sTexture
        GLES20.glUniform1i(locations[1], 0);

        // Vertices are interleaved as 5 floats (x, y, z, s, t), which gives a 20-byte stride.
        if (fvb != null) {
            fvb.position(0);
            // aPosition
            GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false,
                    5 * 4, fvb);
            // Moving to float 3 makes the texture attribute read s and t from the same buffer.
            fvb.position(3);
            // aPosition
            GLES20.glEnableVertexAttribArray(locations[0]);
            // aTextureCoord
            GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false,
                    5 * 4, fvb);
            // aTextureCoord 
            GLES20.glEnableVertexAttribArray(locations[3]);
        } else {
            // Here offset is a float offset into the bound buffer. For example, offset 10 puts
            // positions at byte 40 and texture coordinates at byte 52.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
            // aPosition
            GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false,
                                         5 * 4, offset * 4);
            // aPosition
            GLES20.glEnableVertexAttribArray(locations[0]);
            // aTextureCoord
            GLES20.glVertexAttribPointer(locations[3], 2, GLES20.GL_FLOAT, false,
                                         5 * 4, (offset + 3)* 4);
            // aTextureCoord 
            GLES20.glEnableVertexAttribArray(locations[3]);
        }
      
        // uMVPMatrix
        GLES20.glUniformMatrix4fv(locations[2], 1, false, mvpMatrix, 0);
        // Throws if setting the attributes or uniforms left a GL error queued.
        checkGlError("uniformmatrix4");
        // the geometric object
        GLES20.glDrawArrays(mode, 0, count);
        // While an array buffer is bound, attribute pointers are read as offsets into it.
        // Unbinding keeps a later client-side draw from using it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("glDrawArrays");
 
        // unbind the texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Throws on the first queued GL error, so any later errors stay queued.
     */
    private void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * The video variant gets USE_VIDEO prepended to both shaders. A program id of 0 means compile
     * or link failed.
     */
    private void createPrograms() {
        String defs1 = "#define USE_VIDEO\n";
        videoProgram = ShaderUtil.createProgram(defs1 + vertexShader, defs1 + fragmentShader);
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        plainProgram = ShaderUtil.createProgram(vertexShader, fragmentShader);
        if (plainProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        // A name that is not active in the linked program gives -1.
        plainLocations[PROGRAM_THINGS_IDX_MVPMATRIX] =
            GLES20.glGetUniformLocation(plainProgram, "uMVPMatrix");
        plainLocations[PROGRAM_THINGS_IDX_VERTEX] =
            GLES20.glGetAttribLocation(plainProgram, "aPosition");
        plainLocations[PROGRAM_THINGS_IDX_TCOORD] =
            GLES20.glGetAttribLocation(plainProgram, "aTextureCoord");
        plainLocations[PROGRAM_THINGS_IDX_SAMPLER] =
            GLES20.glGetUniformLocation(plainProgram, "sTexture");
        videoLocations[PROGRAM_THINGS_IDX_MVPMATRIX] =
            GLES20.glGetUniformLocation(videoProgram, "uMVPMatrix");
        videoLocations[PROGRAM_THINGS_IDX_VERTEX] =
            GLES20.glGetAttribLocation(videoProgram, "aPosition");
        videoLocations[PROGRAM_THINGS_IDX_TCOORD] =
            GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");
        videoLocations[PROGRAM_THINGS_IDX_SAMPLER] =
            GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoLocations[PROGRAM_THINGS_IDX_STMATRIX] =
            GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");
    }

    public void init() {
    	// The location arrays must exist before createPrograms fills them.
    	plainLocations = new int[PROGRAM_THINGS_IDX_COUNT];
    	videoLocations = new int[PROGRAM_THINGS_IDX_COUNT];
    	createPrograms();
    }

    /**
     * mvpMatrix is uploaded as uMVPMatrix. A non-null stMatrix selects the video program and is
     * uploaded as uSTMatrix.
     */
    public void draw(FloatBuffer fvb, int mode, int count, float[] mvpMatrix, int textureId, float[] stMatrix) {
        drawTexture(-1, mode, fvb, 0, count, mvpMatrix, textureId, stMatrix);
    }

    public void release() {
    	// Must run on the GL thread, in the context that created the programs.
    	ShaderUtil.deleteProgram(plainProgram);
        ShaderUtil.deleteProgram(videoProgram);
    }
}
