/*
 * Single-pass vertical blur that draws a full-screen quad sampling a given texture; the slide
 * renderer feeds it the offscreen frame it rendered while scrolling. create compiles the shaders,
 * looks up locations and fills a direct vertex buffer. draw binds the texture on unit 0 and
 * renders the quad with a per-call step. release deletes the program. create must run on the
 * thread holding the GL context before any draw, and draw after release fails on the nulled
 * location array.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class BlurProgram {
    final SlideProjectorRenderer renderer;
    /**
     * The four extra sample coordinates shift only along y, at ±1.38 and ±3.23 steps; with a step
     * of 0.1 they sit 0.138 and 0.323 from the center texel.
     */
    private final String vertexShader =
            "precision mediump float;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_blurTexCoords[4];\n" +
            "uniform float uBlurStep;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  v_texCoord = aTextureCoord;\n" +
            "  v_blurTexCoords[0] = v_texCoord + vec2(0.0, -uBlurStep*3.2307692308);\n" +
            "  v_blurTexCoords[1] = v_texCoord + vec2(0.0, -uBlurStep*1.3846153846);\n" +
            "  v_blurTexCoords[2] = v_texCoord + vec2(0.0,  uBlurStep*1.3846153846);\n" +
            "  v_blurTexCoords[3] = v_texCoord + vec2(0.0,  uBlurStep*3.2307692308);\n" +
            "}\n";
    /**
     * The weights sum to 1 (2×0.0703 + 2×0.3162 + 0.2270), so an evenly colored input keeps its
     * brightness.
     */
    private final String fragmentShader =
            "precision mediump float;\n" +
                    "uniform sampler2D s_texture;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "varying vec2 v_blurTexCoords[4];\n" +
                    "void main() {\n" +
                    "    gl_FragColor = vec4(0.0);\n" +
                    "    gl_FragColor += texture2D(s_texture, v_blurTexCoords[0])*0.0702702703;\n" +
                    "    gl_FragColor += texture2D(s_texture, v_blurTexCoords[1])*0.3162162162;\n" +
                    "    gl_FragColor += texture2D(s_texture, v_texCoord        )*0.2270270270;\n" +
                    "    gl_FragColor += texture2D(s_texture, v_blurTexCoords[2])*0.3162162162;\n" +
                    "    gl_FragColor += texture2D(s_texture, v_blurTexCoords[3])*0.0702702703;\n" +
            "}\n";
    private int program;
    /**
     * Holds both attribute and uniform handles: 0 aPosition, 1 uBlurStep, 2 aTextureCoord, 3
     * s_texture.
     */
    private int[] attribLocations;
    private FloatBuffer vertexBuffer;

    BlurProgram(SlideProjectorRenderer renderer) {
        this.renderer = renderer;
    }

    public void create() {
        this.attribLocations = new int[4];
        this.program = ShaderUtil.createProgram(vertexShader, fragmentShader);
        if (this.program == 0)
            throw new RuntimeException("Could not create program");
        this.attribLocations[0] = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.attribLocations[1] = GLES20.glGetUniformLocation(this.program, "uBlurStep");
        this.attribLocations[2] = GLES20.glGetAttribLocation(this.program, "aTextureCoord");
        this.attribLocations[3] = GLES20.glGetUniformLocation(this.program, "s_texture");

        // Five floats per vertex, x y z then u v; v is 1 at the top of the screen, matching GL
        // texture rows that start at the bottom.
        float[] quadVertices = {
                -1.0F, 1.0F, 0.0F, 0.0F, 1.0F,
                -1.0F, -1.0F, 0.0F, 0.0F, 0.0F,
                1.0F, -1.0F, 0.0F, 1.0F, 0.0F,
                1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
        this.vertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        this.vertexBuffer.put(quadVertices, 0, quadVertices.length);
    }

    /**
     * blurStep is an offset in texture coordinates; the renderer passes min(1, scroll delta) / 9,
     * so it is at most 1/9.
     */
    public void draw(int textureId, float blurStep) {
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // The sampler reads texture unit 0, the unit bound just above.
        GLES20.glUniform1i(this.attribLocations[3], 0);

        // The put in create left the position at the end, so it is rewound. GL reads a client-side
        // buffer from its current position, so setting position 3 makes the texture-coordinate
        // pointer start at u. The 20-byte stride steps one vertex.
        this.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.attribLocations[0], 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
        this.vertexBuffer.position(3);
        GLES20.glEnableVertexAttribArray(this.attribLocations[0]);

        GLES20.glVertexAttribPointer(this.attribLocations[2], 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.attribLocations[2]);

        GLES20.glUniform1f(this.attribLocations[1], blurStep);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    }

    public void release() {
        ShaderUtil.deleteProgram(this.program);
        this.attribLocations = null;
    }
}
