/*
 * Draws a textured quad as a blue pen sketch of its source image. GLES 2.0 shaders run an edge
 * detector over each pixel's 3x3 neighborhood and turn edge strength into pen opacity. Two
 * programs are built from the same sources: one for ordinary 2D textures, and one with USE_VIDEO
 * defined that samples an external OES texture through a texture transform matrix. init compiles
 * both and caches their locations in two parallel arrays; draw picks a program and array by
 * whether a transform matrix is given, binds the source and two mask textures, sets uniforms and
 * draws; release deletes both programs.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * The vertex shader offsets the texture coordinate by one texel in x, y and both diagonals to
 * produce eight neighbor coordinates. The fragment shader samples the center and all eight
 * neighbors, computes an edge magnitude, maps it to pen alpha, and then uses the two masks to mix
 * pen color against the original texel. Every method issues GL calls, so each must run on the
 * thread whose GL context is current.
 */
class PenSketchDrawer {
    /**
     * Used here only for its TAG when logging GL errors.
     */
    final DoodleRenderer renderer;

    // Vertex shader
    private final String vertexShaderSource =
        "precision mediump float;\n" +
        "uniform mat4 uMVPMatrix;\n" +
        "#ifdef USE_VIDEO\n" +
        "uniform mat4 uSTMatrix;\n" +
        "#endif\n" +
        "attribute vec4 aPosition;\n" +
        "attribute vec4 aTextureCoord;\n" +
        "uniform float texelWidth;\n" +
        "uniform float texelHeight;\n" +
        "varying vec4 textureCoordinate;\n" +
        "varying vec2 leftTextureCoordinate;\n" +
        "varying vec2 rightTextureCoordinate;\n" +
        "varying vec2 topTextureCoordinate;\n" +
        "varying vec2 topLeftTextureCoordinate;\n" +
        "varying vec2 topRightTextureCoordinate;\n" +
        "varying vec2 bottomTextureCoordinate;\n" +
        "varying vec2 bottomLeftTextureCoordinate;\n" +
        "varying vec2 bottomRightTextureCoordinate;\n" +
        "void main() {\n" +
        "  gl_Position = uMVPMatrix * aPosition;\n" +
        "  vec2 inputTextureCoordinate;\n" +
        "#ifdef USE_VIDEO\n" +
        "  vec4 flipTextureCoord;\n" +
        "  flipTextureCoord = aTextureCoord;\n" +
        "  flipTextureCoord.y = 1.0 - flipTextureCoord.y;\n" +
        "  inputTextureCoordinate = (uSTMatrix * flipTextureCoord).xy;\n" +
        "#else\n" +
        "  inputTextureCoordinate = aTextureCoord.xy;\n" +
        "#endif\n" +
        "vec2 widthStep = vec2(texelWidth, 0.0);\n" +
        "vec2 heightStep = vec2(0.0, texelHeight);\n" +
        "vec2 widthHeightStep = vec2(texelWidth, texelHeight);\n" +
        "vec2 widthNegativeHeightStep = vec2(texelWidth, -texelHeight);\n" +
        "textureCoordinate.xy = inputTextureCoordinate.xy;\n" +
        "textureCoordinate.zw = aTextureCoord.xy;\n" +
        "leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;\n" +
        "rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;\n" +
        "topTextureCoordinate = inputTextureCoordinate.xy - heightStep;\n" +
        "topLeftTextureCoordinate = inputTextureCoordinate.xy - widthHeightStep;\n" +
        "topRightTextureCoordinate = inputTextureCoordinate.xy + widthNegativeHeightStep;\n" +
        "bottomTextureCoordinate = inputTextureCoordinate.xy + heightStep;\n" +
        "bottomLeftTextureCoordinate = inputTextureCoordinate.xy - widthNegativeHeightStep;\n" +
        "bottomRightTextureCoordinate = inputTextureCoordinate.xy + widthHeightStep;\n" +
        "}\n";

    // Fragment shader
    private final String fragmentShaderSource =
        "#ifdef USE_VIDEO\n" +
        "#extension GL_OES_EGL_image_external : require\n" +
        "uniform samplerExternalOES sTexture;\n" +
        "#else\n" +
        "uniform sampler2D sTexture;\n" +
        "#endif\n" +
        "precision mediump float;\n" +
        "uniform sampler2D sMotionMaskTexture1;\n" +
        "uniform sampler2D sMotionMaskTexture2;\n" +
        "uniform float uMask1;\n" +
        "uniform float uMask2;\n" +
        "const float quantizationLevels = 4.0;\n" +
        "varying vec4 textureCoordinate;\n" +
        "varying vec2 leftTextureCoordinate;\n" +
        "varying vec2 rightTextureCoordinate;\n" +
        "varying vec2 topTextureCoordinate;\n" +
        "varying vec2 topLeftTextureCoordinate;\n" +
        "varying vec2 topRightTextureCoordinate;\n" +
        "varying vec2 bottomTextureCoordinate;\n" +
        "varying vec2 bottomLeftTextureCoordinate;\n" +
        "varying vec2 bottomRightTextureCoordinate;\n" +
        "vec4 textureColor;\n" +
        "vec4 bottomLeftIntensity;\n" +
        "vec4 topRightIntensity;\n" +
        "vec4 topLeftIntensity;\n" +
        "vec4 bottomRightIntensity;\n" +
        "vec4 leftIntensity;\n" +
        "vec4 rightIntensity;\n" +
        "vec4 bottomIntensity;\n" +
        "vec4 topIntensity;\n" +
        "#ifdef SOBEL_DETECTOR\n" +
        "float edgedetection() {\n" +
        "  vec4 h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;\n" +
        "  vec4 v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;\n" +
        "  float hg = (h.r + h.g + h.b) / 3.0;\n" +
        "  float vg = (v.r + v.g + v.b) / 3.0;\n" +
        "  return length(vec2(hg, vg));\n" +
        "}\n" +
        "#else\n" +
        // Frei-Chen convolution
        "const mat3 g0 = mat3( 0.3535533845424652, 0, -0.3535533845424652, 0.5, 0, -0.5, 0.3535533845424652, 0, -0.3535533845424652 );\n" +
        "const mat3 g1 = mat3( 0.3535533845424652, 0.5, 0.3535533845424652, 0, 0, 0, -0.3535533845424652, -0.5, -0.3535533845424652 );\n" +
        "const mat3 g2 = mat3( 0, 0.3535533845424652, -0.5, -0.3535533845424652, 0, 0.3535533845424652, 0.5, -0.3535533845424652, 0 );\n" +
        "const mat3 g3 = mat3( 0.5, -0.3535533845424652, 0, -0.3535533845424652, 0, 0.3535533845424652, 0, 0.3535533845424652, -0.5 );\n" +
        "const mat3 g4 = mat3( 0, -0.5, 0, 0.5, 0, 0.5, 0, -0.5, 0 );\n" +
        "const mat3 g5 = mat3( -0.5, 0, 0.5, 0, 0, 0, 0.5, 0, -0.5 );\n" +
        "const mat3 g6 = mat3( 0.1666666716337204, -0.3333333432674408, 0.1666666716337204, -0.3333333432674408, 0.6666666865348816, -0.3333333432674408, 0.1666666716337204, -0.3333333432674408, 0.1666666716337204 );\n" +
        "const mat3 g7 = mat3( -0.3333333432674408, 0.1666666716337204, -0.3333333432674408, 0.1666666716337204, 0.6666666865348816, 0.1666666716337204, -0.3333333432674408, 0.1666666716337204, -0.3333333432674408 );\n" +
        "const mat3 g8 = mat3( 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408, 0.3333333432674408 );\n" +
        "float edgedetection() {\n" +
        "  mat3 G[9];\n" +
        "  mat3 I;\n" +
        "  I[0][0] = length(bottomLeftIntensity.rgb);\n" +
        "  I[0][1] = length(bottomIntensity.rgb);\n" +
        "  I[0][2] = length(bottomRightIntensity.rgb);\n" +
        "  I[1][0] = length(leftIntensity.rgb);\n" +
        "  I[1][1] = length(textureColor.rgb);\n" +
        "  I[1][2] = length(rightIntensity.rgb);\n" +
        "  I[2][0] = length(topLeftIntensity.rgb);\n" +
        "  I[2][1] = length(topIntensity.rgb);\n" +
        "  I[2][2] = length(topRightIntensity.rgb);\n" +
        "  float cnv[9];\n" +
        "  vec3 sample;\n" +
        "  float dp3;\n" +
        "dp3 = dot(g0[0], I[0]) + dot(g0[1], I[1]) + dot(g0[2], I[2]);\n" +
        "cnv[0] = dp3 * dp3;\n" +
        "dp3 = dot(g1[0], I[0]) + dot(g1[1], I[1]) + dot(g1[2], I[2]);\n" +
        "cnv[1] = dp3 * dp3;\n" +
        "dp3 = dot(g2[0], I[0]) + dot(g2[1], I[1]) + dot(g2[2], I[2]);\n" +
        "cnv[2] = dp3 * dp3;\n" +
        "dp3 = dot(g3[0], I[0]) + dot(g3[1], I[1]) + dot(g3[2], I[2]);\n" +
        "cnv[3] = dp3 * dp3;\n" +
        "dp3 = dot(g4[0], I[0]) + dot(g4[1], I[1]) + dot(g4[2], I[2]);\n" +
        "cnv[4] = dp3 * dp3;\n" +
        "dp3 = dot(g5[0], I[0]) + dot(g5[1], I[1]) + dot(g5[2], I[2]);\n" +
        "cnv[5] = dp3 * dp3;\n" +
        "dp3 = dot(g6[0], I[0]) + dot(g6[1], I[1]) + dot(g6[2], I[2]);\n" +
        "cnv[6] = dp3 * dp3;\n" +
        "dp3 = dot(g7[0], I[0]) + dot(g7[1], I[1]) + dot(g7[2], I[2]);\n" +
        "cnv[7] = dp3 * dp3;\n" +
        "dp3 = dot(g8[0], I[0]) + dot(g8[1], I[1]) + dot(g8[2], I[2]);\n" +
        "cnv[8] = dp3 * dp3;\n" +
        "  float M = (cnv[0] + cnv[1]) + (cnv[2] + cnv[3]);\n" +
        "  float S = (cnv[4] + cnv[5]) + (cnv[6] + cnv[7]) + (cnv[8] + M);\n" +
        "  return sqrt(M/S);\n" +
        "}\n" +
        "#endif\n" +
        "void main() {\n" +
        "  textureColor = texture2D(sTexture, textureCoordinate.xy);\n" +
        "  bottomLeftIntensity = texture2D(sTexture, bottomLeftTextureCoordinate);\n" +
        "  topRightIntensity = texture2D(sTexture, topRightTextureCoordinate);\n" +
        "  topLeftIntensity = texture2D(sTexture, topLeftTextureCoordinate);\n" +
        "  bottomRightIntensity = texture2D(sTexture, bottomRightTextureCoordinate);\n" +
        "  leftIntensity = texture2D(sTexture, leftTextureCoordinate);\n" +
        "  rightIntensity = texture2D(sTexture, rightTextureCoordinate);\n" +
        "  bottomIntensity = texture2D(sTexture, bottomTextureCoordinate);\n" +
        "  topIntensity = texture2D(sTexture, topTextureCoordinate);\n" +

        "  float mag = edgedetection();\n" +
        "#ifdef SOBEL_DETECTOR\n" +
        "  mag *= 1.5;\n" +
        "#else\n" +
        "  mag *= 6.0;\n" +
        "#endif\n" +
        "  float pen_alpha = mix(0.0, 0.0, smoothstep(0.0, 0.2, mag));\n" +
        "  pen_alpha = mix(pen_alpha, 0.6, smoothstep(0.2, 0.5, mag));\n" +
        "  pen_alpha = mix(pen_alpha, 1.0, smoothstep(0.5, 1.0, mag));\n" +

        // Use mask as split line.
        // For anchor ,we use sMotionMaskTexture1.
        // For normal texture, we use sMotionMaskTexture2, and we enhance the contrast of its border
        "  float texture_mask = texture2D(sMotionMaskTexture1, textureCoordinate.zw).a;\n" +
        "  float m1 = step(uMask1, texture_mask);\n" +
        "  texture_mask = texture2D(sMotionMaskTexture2, textureCoordinate.zw).a;\n" +
        "  float m2 = mix(0.0, 1.0, smoothstep(uMask2-1.0, uMask2, texture_mask));\n" +
            // Default: blue style
        "  const vec3 penColor = vec3(0., 35./255., 102./255.);\n" +
        "  gl_FragColor = vec4(penColor, pen_alpha * (1.0 - m1)) * m2 + \n      textureColor * (1.0 - m2);\n" +
        "}\n";


    /**
     * Program handles from ShaderUtil.createProgram, where 0 means failure; setupPrograms throws
     * on 0, so after init both are nonzero.
     */
    private int program, videoProgram;
    /**
     * Fixed slots: 0 uMVPMatrix, 1 aPosition, 2 aTextureCoord, 3 texelWidth, 4 texelHeight, 5
     * sTexture, 6 and 7 the mask samplers, 8 uMask1, 9 uMask2, 10 uSTMatrix (set only in the video
     * array). draw reads whichever array it selects with these same indices, so both arrays must
     * keep this order.
     */
    private int[] uniformLocations, videoUniformLocations;

    /**
     * Does no GL work; the programs are built later by init.
     */
    PenSketchDrawer(DoodleRenderer renderer){
        this.renderer = renderer;
    }

    /**
     * glGetError returns a flag that may have been raised by any GL call since it was last read,
     * not only the step named in op. Throwing here stops draw at the first check that sees an
     * error.
     */
    private void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(renderer.TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Builds the video program first, then the plain one. Only USE_VIDEO is ever prepended, and
     * nothing here defines SOBEL_DETECTOR, so both programs compile the Frei-Chen branch of
     * edgedetection.
     */
    private void setupPrograms() {
        // Both shaders of the video program are compiled with USE_VIDEO defined
        String videoShaderHead = "#define USE_VIDEO\n";
        // With USE_VIDEO, the vertex shader flips y as 1 - y and then applies uSTMatrix for
        // sampling. The masks are still read at the raw coordinate kept in textureCoordinate.zw,
        // so they stay aligned to the quad.
        videoProgram = ShaderUtil.createProgram(videoShaderHead + vertexShaderSource, videoShaderHead + fragmentShaderSource);

        // Throwing here means the plain program is never built.
        if (videoProgram == 0) {
            throw new RuntimeException("Could not create program");
        }

        // Edge strength is sqrt(M/S), the share of the 3x3 color-magnitude patch's energy falling
        // in the first four Frei-Chen masks, multiplied by 6. pen_alpha is 0 below 0.2, rises to
        // 0.6 by 0.5, and rises to 1.0 by 1.0. For example, 0.35 gives smoothstep 0.5 and alpha
        // 0.3, while 0.5 gives 0.6.
        program = ShaderUtil.createProgram(vertexShaderSource, fragmentShaderSource);

        if (program == 0) {
            throw new RuntimeException("Could not create program");
        }

        // uMVPMatrix
        uniformLocations[0] = GLES20.glGetUniformLocation(program, "uMVPMatrix");

        // aPosition
        uniformLocations[1] = GLES20.glGetAttribLocation(program, "aPosition");

        // aTextureCoord
        uniformLocations[2] = GLES20.glGetAttribLocation(program, "aTextureCoord");

        // Lookups are by name; a name the shader compiler dropped returns -1, and GL silently
        // ignores glUniform calls at location -1.
        uniformLocations[3] = GLES20.glGetUniformLocation(program, "texelWidth");
        uniformLocations[4] = GLES20.glGetUniformLocation(program, "texelHeight");
        uniformLocations[5] = GLES20.glGetUniformLocation(program, "sTexture");
        uniformLocations[6] = GLES20.glGetUniformLocation(program, "sMotionMaskTexture1");
        uniformLocations[7] = GLES20.glGetUniformLocation(program, "sMotionMaskTexture2");
        uniformLocations[8] = GLES20.glGetUniformLocation(program, "uMask1");
        uniformLocations[9] = GLES20.glGetUniformLocation(program, "uMask2");


        // uMVPMatrix
        videoUniformLocations[0] = GLES20.glGetUniformLocation(videoProgram, "uMVPMatrix");

        // aPosition
        videoUniformLocations[1] = GLES20.glGetAttribLocation(videoProgram, "aPosition");

        // aTextureCoord
        videoUniformLocations[2] = GLES20.glGetAttribLocation(videoProgram, "aTextureCoord");

        // Same slot order as uniformLocations, so draw can use either array with one set of
        // indices.
        videoUniformLocations[3] = GLES20.glGetUniformLocation(videoProgram, "texelWidth");
        videoUniformLocations[4] = GLES20.glGetUniformLocation(videoProgram, "texelHeight");
        videoUniformLocations[5] = GLES20.glGetUniformLocation(videoProgram, "sTexture");
        videoUniformLocations[6] = GLES20.glGetUniformLocation(videoProgram, "sMotionMaskTexture1");
        videoUniformLocations[7] = GLES20.glGetUniformLocation(videoProgram, "sMotionMaskTexture2");
        videoUniformLocations[8] = GLES20.glGetUniformLocation(videoProgram, "uMask1");
        videoUniformLocations[9] = GLES20.glGetUniformLocation(videoProgram, "uMask2");

        // uSTMatrix
        videoUniformLocations[10] = GLES20.glGetUniformLocation(videoProgram, "uSTMatrix");

    }

    /**
     * Must run before draw: it allocates both arrays that setupPrograms writes into, and draw
     * indexes them.
     */
    public void init(){
        uniformLocations = new int[11];
        videoUniformLocations = new int[11];
        setupPrograms();
    }

    /**
     * buffer holds four interleaved vertices of x, y, z, u, v (20 floats) drawn as a fan. result_w
     * and result_h are the output size used for neighbor spacing. A non-null stMatrix selects the
     * video path, and textureId must then name an external OES texture.
     */
    public void draw(FloatBuffer buffer, float[] mvpMatrix,
                     float maskAnchorAlpha, float maskTargetAlpha, float result_w, float result_h,
                     int maskAnchorId, int maskTargetId, int textureId, float[] stMatrix) {


        int[] curUniformLocations;

        if (stMatrix != null) {
            curUniformLocations = videoUniformLocations;
            GLES20.glUseProgram(videoProgram);
            // glUniform applies to the program currently in use, which is why uSTMatrix is set
            // only after glUseProgram.
            GLES20.glUniformMatrix4fv(curUniformLocations[10], 1, false, stMatrix, 0);
        } else {
            curUniformLocations = uniformLocations;
            GLES20.glUseProgram(program);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glDrawArrays");

        // The bind target must match the sampler type compiled into the chosen program: external
        // OES for video, 2D otherwise.
        if (stMatrix != null)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler uniform takes the texture unit index, not the texture id; the source image
        // goes on unit 0.
        GLES20.glUniform1i(curUniformLocations[5], 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        checkGlError("glDrawArrays");
        // The anchor mask goes on unit 1; the shader reads only its alpha channel.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskAnchorId);
        GLES20.glUniform1i(curUniformLocations[6], 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        checkGlError("glDrawArrays");
        // The target mask goes on unit 2; its alpha controls m2.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTargetId);
        GLES20.glUniform1i(curUniformLocations[7], 2);

        // Interleaved vertices: 3 position floats + 2 texture floats = 20 bytes
        buffer.position(0);
        checkGlError("glDrawArrays");
        // When given a Java Buffer, glVertexAttribPointer starts at the buffer's current position.
        // So position(0) starts positions at float 0, and position(3) starts texture coordinates
        // at float 3 (byte 12), both with a 20-byte stride. Each position call must come before
        // its pointer call.
        GLES20.glVertexAttribPointer(curUniformLocations[1], 3, GLES20.GL_FLOAT, false, 20, buffer);
        checkGlError("glDrawArrays");
        buffer.position(3);
        checkGlError("glDrawArrays");
        GLES20.glEnableVertexAttribArray(curUniformLocations[1]);
        checkGlError("glDrawArrays");
        GLES20.glVertexAttribPointer(curUniformLocations[2], 2, GLES20.GL_FLOAT, false, 20, buffer);
        checkGlError("glDrawArrays");
        GLES20.glEnableVertexAttribArray(curUniformLocations[2]);
        checkGlError("glDrawArrays");

        GLES20.glUniformMatrix4fv(curUniformLocations[0], 1, false, mvpMatrix, 0);

        // For example, result_w 1080 gives texelWidth of about 0.000926, so each neighbor sample
        // is one output pixel away when the texture spans 0 to 1. A zero size makes the Java
        // division yield Infinity.
        GLES20.glUniform1f(curUniformLocations[3], 1.0f / result_w);   // texelWidth
        GLES20.glUniform1f(curUniformLocations[4], 1.0f / result_h);   // texelHeight

        // uMask1 is a hard threshold: where the anchor mask alpha is at least maskAnchorAlpha, m1
        // is 1 and pen strokes there get zero alpha.
        GLES20.glUniform1f(curUniformLocations[8], maskAnchorAlpha);
        // Doubling makes uMask2 span 0 to 2, and m2 = smoothstep(uMask2 - 1, uMask2, target
        // alpha). maskTargetAlpha 0 gives smoothstep(-1, 0, a), which is 1 for any alpha, so
        // everything is sketch. At 0.5, smoothstep(0, 1, a) ramps softly over the full range. At
        // 1, smoothstep(1, 2, a) is 0 for alpha up to 1, so everything is original texture.
        GLES20.glUniform1f(curUniformLocations[9], maskTargetAlpha * 2.0f);
        checkGlError("glDrawArrays");

        // Output alpha is pen_alpha times m2 plus source alpha times 1 - m2. Standard alpha
        // blending then lays strokes over what the framebuffer already holds.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Only the culled face changes, front here and back afterwards; whether culling is enabled
        // is left as it was.
        GLES20.glCullFace(GLES20.GL_FRONT);

        // Four fan vertices form one quad made of two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
        checkGlError("glDrawArrays");

        // Done -- unbind texture, restore blending and culling
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Only unit 0's 2D binding is cleared; units 1 and 2 keep the mask textures bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // Blending ends up off after every draw, whatever its state was before.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glCullFace(GLES20.GL_BACK);
    }

    /**
     * Deletes both programs; draw needs a fresh init after this.
     */
    public void release() {
        ShaderUtil.deleteProgram(program);
        ShaderUtil.deleteProgram(videoProgram);
    }

}
