/*
 * Draws up to nine concentric color bands around the view centre on a full-screen quad. start
 * compiles the shaders, uploads the quad and caches shader locations, and must run before onFrame;
 * stop deletes the program. Each onFrame clamps progress to 0–1 and derives nine radii from it.
 * The fragment shader paints each pixel with the band of the first radius its distance falls
 * under. Up to progress 0.6 the radii follow one easing curve, after that one minus another.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class CircleEffect implements RenderListener {
    private static String effectName = "CircleEffect";

    private int program;
    private FloatBuffer vertexBuffer;
    private final String vertexShaderSource =
            "precision mediump float;\n" +
                    "attribute vec4 aPosition;\n" +
                    "void main() {\n" +
                    "  gl_Position = aPosition;\n" +
                    "}\n";

    /**
     * uv runs -1..1 from the centre, with x stretched by width/height, so len is measured in
     * half-heights and bands stay round. Bands 5 to 8 reuse colors 0 to 3, and a band only shows
     * if its radius exceeds the one before it.
     */
    private final String fragmentShaderSource =
            "precision mediump float;\n" +
                    "uniform vec2 uScreenSize;\n" +
                    "uniform float uRadius[9];\n" +
                    "uniform vec4 uColor[5];\n" +
                    "void main() {\n" +
                    "  vec2 uv = (gl_FragCoord.xy / uScreenSize.xy - 0.5) * 2.0;\n" +
                    "  uv.x *= uScreenSize.x/uScreenSize.y;\n" +
                    "  vec4 color;\n" +
                    "  float len = length(uv);\n" +
                    "  if (len < uRadius[0])\n" +
                    "    gl_FragColor = uColor[0];\n" +
                    "  else if (len < uRadius[1])\n" +
                    "    gl_FragColor = uColor[1];\n" +
                    "  else if (len < uRadius[2])\n" +
                    "    gl_FragColor = uColor[2];\n" +
                    "  else if (len < uRadius[3])\n" +
                    "    gl_FragColor = uColor[3];\n" +
                    "  else if (len < uRadius[4])\n" +
                    "    gl_FragColor = uColor[4];\n" +
                    "  else if (len < uRadius[5])\n" +
                    "    gl_FragColor = uColor[0];\n" +
                    "  else if (len < uRadius[6])\n" +
                    "    gl_FragColor = uColor[1];\n" +
                    "  else if (len < uRadius[7])\n" +
                    "    gl_FragColor = uColor[2];\n" +
                    "  else if (len < uRadius[8])\n" +
                    "    gl_FragColor = uColor[3];\n" +
                    "  else\n" +
                    "    discard;\n" +
                    "  \n" +
                    "}\n";

    /**
     * Four vertices of x, y, z, u, v at the corners of clip space, drawn as a fan; only x, y, z
     * reach the shader.
     */
    private final float vertices[] = {
            -1.0f,  1.0f, 0.0f, 0.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            1.0f,  1.0f, 0.0f, 1.0f, 1.0f,
    };

    /**
     * One palette of five RGBA colors, 20 floats, uploaded as uColor[5]; entry 0 is opaque black.
     */
    private static final float colors[][]= {
            { 0.0f, 0.0f, 0.0f, 1.0f,
              0.9137255f, 0.69411767f, 0.44313726f, 1.0f,
              0.8666667f, 0.5294118f, 0.14509805f, 1.0f,
              0.78431374f, 0.32941177f, 0.11372549f, 1.0f,
              0.49411765f, 0.1764706f, 0.2509804f, 1.0f,
            }
    };

    // 0 : PositionIndex
    // 1 : ScreenSize
    // 2 : Radius
    // 3 : Color
    private int locations[];

    @Override
    public void start() {
        // Load input vertices for vertex shaders
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(vertices)).position(0);

        locations = new int[4];
        // Create program and fetch the attribute location
        program = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);
        if (program == 0)
            throw new RuntimeException("Could not create program");

        locations[0] = GLES20.glGetAttribLocation(program, "aPosition");
        locations[1] = GLES20.glGetUniformLocation(program, "uScreenSize");
        locations[2] = GLES20.glGetUniformLocation(program, "uRadius");
        locations[3] = GLES20.glGetUniformLocation(program, "uColor");
    }

    @Override
    public void onFrame(float progress, int width, int height, int texture) {
        float radius[] = new float[9];

        if (progress > 1.0f) {
            progress = 1.0f;
        } else if (progress < 0.0f) {
            progress = 0.0f;
        }

        // maxLength is at least the centre-to-corner distance in shader uv units. For 1920x1080 it
        // is 1.4142137 × 1.778 ≈ 2.51 against a corner at about 2.04; for portrait views the
        // corner is under √2.
        float maxLength = 1.4142137f;
        if (width > height)
            maxLength = 1.4142137f * ((float)width/height);
        // With interval 1/9, the full-size radius of band i is maxLength × (i+1)/9, so band 8
        // reaches maxLength.
        float interval = 1.0f / radius.length;

        if (progress <= 0.6f) {
            // calculate the radius
            float fraction = progress < 0.4f?progress/0.4f:0.4f/0.4f;
            for (int i = 0; i < radius.length; i++) {
                // 9/(9-i) is integer division, giving a factor of 1 for bands 0 to 4, then 2, 3, 4
                // and 9. At fraction 0.25, band 8 gets 2.25, clamped to 1, while band 0 stays at
                // 0.25.
                float fraction2 = radius.length/(radius.length-i)*fraction;
                if (fraction2 < 0.0f)
                    fraction2 = 0.0f;
                if (fraction2 >= 1.0f)
                    fraction2 = 1.0f;
                radius[i] = maxLength*interval*(i+1);  // radius for final size ball
                radius[i] = radius[i] * Easing.cubicBezier(fraction2, 0.09f, 0.83f, 0.70f, 1.31f);
            }
        } else {
            // calculate the radius
            float fraction = (progress-0.6f)/0.4f;
            float fraction2;
            for (int i = 0; i < radius.length; i++) {
                // i/2/radius.length is integer division and is 0 for every i below 9, so only
                // 9/(0.5i+1) varies, from 9 down to 1.8. At fraction 0.25, band 0 gives 2.25,
                // clamped to 1, and band 8 gives 0.45.
                fraction2 = (fraction - (i/2/radius.length)) * (9.0f/(0.5f*i+1.0f));
                if (fraction2 < 0.0f)
                    fraction2 = 0.0f;
                if (fraction2 >= 1.0f)
                    fraction2 = 1.0f;
                radius[i] = maxLength*interval*(i+1);  // radius for final size ball
                radius[i] = radius[i] * (1.0f-Easing.cubicBezier(fraction2, 0.61f, -0.84f,0.88f,1.12f));
            }
        }

        // Set the program
        GLES20.glUseProgram(program);

        // Load the vertex position
        ((Buffer) vertexBuffer).position(0);
        GLES20.glVertexAttribPointer(locations[0], 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);    // 5 floats * 4 bytes per vertex
        ((Buffer) vertexBuffer).position(3);
        GLES20.glEnableVertexAttribArray(locations[0]);

        GLES20.glUniform2f(locations[1], (float)width, (float)height);
        GLES20.glUniform1fv(locations[2], radius.length, radius, 0);
        GLES20.glUniform4fv(locations[3], 5, colors[0], 0);

        // With blending off, each band replaces what is beneath it, and discarded pixels keep the
        // previous contents.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
    }

    @Override
    public boolean isDone() {
        // Never reports completion, so the caller decides when to stop the effect.
        return false;
    }

    @Override
    public void stop() {
        // Only the program is released; start must run again before another onFrame.
        ShaderUtil.deleteProgram(program);
    }
}
