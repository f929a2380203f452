/*
 * Draws the given texture as a full-screen quad through a shader that screen-blends it with a
 * color ramp centred on a moving light point, and brightens texels near that point. start compiles
 * the program and looks up the attribute and uniform locations. onFrame binds the texture, points
 * both attributes into one interleaved vertex buffer, places the light for the given fraction and
 * draws. start must run with a current GL context before any onFrame, because onFrame uses the
 * buffer, program and handles that start creates.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

class GlowLightEffect implements RenderListener
{
	private static String TAG = "GlowLightEffect";

	// 0: aPosition 1: sTexture 2: aTextureCoord 3: uLightLoc 4: uStrength
	private int[] handles;
	private int program;
	private FloatBuffer vertexBuffer;

	private final String vertexShaderSource =
			"precision mediump float;\n" +
			"attribute vec4 aPosition;\n" + 
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
			"void main() {\n" + 
			"  gl_Position = aPosition;\n" +
			"  vTextureCoord = aTextureCoord.xy;\n" +
			"}\n";
	/**
	 * d is the texel's distance from uLightLoc, divided by uStrength, so a larger strength widens
	 * the glow. The four smoothsteps fade through the constant colors over the d ranges 0–0.5,
	 * 0.5–0.6, 0.6–0.7 and 0.7–2.0. The sample is then scaled by max(1, 2/d), with d clamped to at
	 * least 0.001 to avoid dividing by zero. For example, d = 0.5 scales it by 4 and d ≥ 2 leaves
	 * it unchanged.
	 */
	private final String fragmentShaderSource =
			"precision mediump float;\n" +
			"varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform vec2 uLightLoc;\n" +
            "uniform float uStrength;\n" +
            "void main() {\n" +
            "  const vec4 color5 = vec4(0.000000, 0.000000, 0.000000, 1.000000);\n" +
            "  const vec4 color4 = vec4(0.729412, 0.000000, 0.000000, 1.000000);\n" +
            "  const vec4 color3 = vec4(1.000000, 0.545098, 0.196078, 1.000000);\n" +
            "  const vec4 color2 = vec4(0.972549, 0.937255, 0.074510, 1.000000);\n" +
            "  const vec4 color1 = vec4(0.976471, 0.968627, 0.931373, 1.000000);\n" +
            "  vec4 sample = texture2D(sTexture, vTextureCoord.st);\n" +
            "  vec4 color;\n" +
            "  float d;\n" +
			"  d = distance(uLightLoc, vTextureCoord) / uStrength;\n" +
            "  color = mix(color1, color2, smoothstep(0.0, 0.5, d));\n" +
            "  color = mix(color, color3, smoothstep(0.5, 0.6, d));\n" +
            "  color = mix(color, color4, smoothstep(0.6, 0.7, d));\n" +
            "  color = mix(color, color5, smoothstep(0.7, 2.0, d));\n" +
            "  \n" +
            "  d = max(d, 0.001);\n" +
            "  d = max(1.0, 2.0 / d);\n" +
            "  gl_FragColor = vec4(1.0) - ((vec4(1.0) - sample * d) * (vec4(1.0) - color));\n" +
            "  \n" +
			"}\n";

	/**
	 * Holds four interleaved vertices of five floats each, in triangle-fan order, covering all of
	 * clip space. V is 1 on the top edge (Y = 1).
	 */
	private final float[] vertexData = {
			// X, Y, Z, U, V
			-1.0f, 1.0f, 0.0f, 0f, 1f,
			-1.0f, -1.0f, 0.0f, 0f, 0f,
			1.0f, -1.0f, 0.0f, 1f, 0f,
			1.0f, 1.0f, 0.0f, 1f, 1f
	};

	GlowLightEffect()
	{
	}

	@Override
	public void start()
	{
		// 4 bytes per float
		vertexBuffer = ByteBuffer.allocateDirect(vertexData.length
				* 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		((Buffer) vertexBuffer.put(vertexData)).position(0);

		handles = new int[5];
		program = ShaderUtil.createProgram(vertexShaderSource,
				fragmentShaderSource);
		// A zero program means compiling or linking failed, and throwing here keeps onFrame from
		// drawing with it.
		if (program == 0) {
			throw new RuntimeException("Could not create program");
		}
		
		handles[0] = GLES20.glGetAttribLocation(program, "aPosition");
		handles[2] = GLES20.glGetAttribLocation(program, "aTextureCoord");
		handles[3] = GLES20.glGetUniformLocation(program, "uLightLoc");
		handles[4] = GLES20.glGetUniformLocation(program, "uStrength");
		handles[1] = GLES20.glGetUniformLocation(program, "sTexture");
	}

	@Override
	public void onFrame(float fraction, int viewWidth, int viewHeight,
			int nextTexture)
	{
		float lightx;
		float lighty;
		float strength;
		
		if (fraction > 1.0f)
			fraction = 1.0f;
		else if (fraction < 0.0f)
			fraction = 0.0f;
		
		GLES20.glUseProgram(program);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nextTexture);
		GLES20.glUniform1i(handles[1], 0);

		((Buffer) vertexBuffer).position(0);
		// With a client Buffer, glVertexAttribPointer starts reading at the buffer's current
		// position. So position 0 is set before the XYZ pointer, and position 3 (the first U)
		// before the texture-coordinate pointer. Both use a stride of 5 floats, or 20 bytes.
		GLES20.glVertexAttribPointer(handles[0], 3, GLES20.GL_FLOAT, false,
				(3 + 2) * 4, vertexBuffer);

		((Buffer) vertexBuffer).position(3);
		GLES20.glEnableVertexAttribArray(handles[0]);

		GLES20.glVertexAttribPointer(handles[2], 2, GLES20.GL_FLOAT, false,
				(3 + 2) * 4, vertexBuffer);
		GLES20.glEnableVertexAttribArray(handles[2]);

		// The light moves diagonally from (2.0, 2.0) at fraction 0 to (0.5, 0.5) at 0.5, then on
		// to (-3.0, -3.0) at 1. Over the same range, strength rises from 2 to 6 and falls back to
		// 2. Both branches give (0.5, 0.5) and 6 at fraction 0.5, so nothing jumps. For example,
		// fraction 0.25 gives light (1.25, 1.25) and strength 4.
		if (fraction > 0.5f) {
			lightx = 0.5f - 3.5f * (fraction - 0.5f) / 0.5f;
			lighty = 0.5f - 3.5f * (fraction - 0.5f) / 0.5f;
			strength = 10f - 8f *fraction;
		} else {
			lightx = 2.0f - 1.5f * fraction / 0.5f;
			lighty = 2.0f - 1.5f * fraction / 0.5f;
			strength = 8f * fraction + 2f;
		}

		GLES20.glUniform2f(handles[3], lightx, lighty);
		GLES20.glUniform1f(handles[4], strength);
		
		// With blending off, the shader output replaces whatever the framebuffer already holds.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	}

	@Override
	public boolean isDone()
	{
		// Never finishes by itself; this effect sets no end condition of its own.
		return false;
	}

	@Override
	public void stop()
	{
		// After this, start must run again before another onFrame.
		ShaderUtil.deleteProgram(program);
	}

}
