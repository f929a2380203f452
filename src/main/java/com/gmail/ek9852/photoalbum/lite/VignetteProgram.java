/*
 * Compiles a program that outputs black with an alpha that depends on distance from the screen
 * center, and prepares a full-screen quad for it. create builds the program, stores the aPosition
 * and uScreenSize locations and fills a direct buffer with four x y z vertices. release deletes
 * the program and drops the locations. uScreenSize must hold the viewport size in pixels for uv to
 * span 0 to 1.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class VignetteProgram {
    private final String vertexShader =
            "precision highp float;\n" +
            "attribute vec4 aPosition;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "}\n";
        
    /**
     * dist is scaled so a corner reads about 1 (0.7071 × 1.414213). vig = clamp((1.2 − dist) /
     * 0.7) gives 1 for dist up to 0.5 and about 0.29 at a corner.
     */
    private final String fragmentShader =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "uniform vec2 uScreenSize;\n" +
            "void main(void) {\n" +
                    "    float OuterVig = 1.2;\n" +
                    "    float InnerVig = 0.5;\n" +
                    "    vec2 uv = gl_FragCoord.xy / uScreenSize.xy;\n" +
                    "    vec2 center = vec2(0.5,0.5);\n" +
                    "    float dist  = distance(center,uv)*1.414213;\n" +
                    "    float vig = clamp((OuterVig-dist) / (OuterVig-InnerVig),0.0,1.0);\n" +
                    "    gl_FragColor = vec4(0,0,0,vig);\n" +
            "}\n";
    private int mProgram;
    private int[] mLocations;
    private FloatBuffer mVertexBuffer;
    
    public void create() {
        mLocations = new int[2];
        mProgram = ShaderUtil.createProgram(vertexShader, fragmentShader);
        if (mProgram == 0) {
            throw new RuntimeException("Could not create program");
        }
        mLocations[0] = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mLocations[1] = GLES20.glGetUniformLocation(mProgram, "uScreenSize");
        float[] quadVertices = {
                -1.0f,  1.0f, 0.0f,
                -1.0f, -1.0f, 0.0f, 
                 1.0f, -1.0f, 0.0f,
                 1.0f,  1.0f, 0.0f,
        };
        mVertexBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at 12, so the buffer has to be rewound to 0 before it is handed
        // to glVertexAttribPointer.
        mVertexBuffer.put(quadVertices, 0, quadVertices.length);
    }
    
    public void release() {
        ShaderUtil.deleteProgram(mProgram);
        mLocations = null;
    }
}
