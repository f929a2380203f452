/*
 * Compiles a vertex and a fragment shader, links them into a program, and then deletes the shader
 * objects. Every failure is logged and returned as 0, which callers test for.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Builds and deletes GLSL programs.
 */
final class ShaderUtil {
	private static final String TAG = "ShaderUtil";

	private ShaderUtil() {
	}

	/**
	 * Returns a compiled shader, or 0 when creation or compilation fails; a shader that fails to
	 * compile is deleted before returning.
	 */
	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e(TAG, "could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/** The linked program, or 0 when a shader does not compile or the program does not link. */
	static int createProgram(String vertexSource, String fragmentSource) {
		int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		if (vertex == 0) return 0;
		int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		// The vertex shader already exists at this point, so it is deleted here rather than left
		// behind.
		if (fragment == 0) {
			GLES20.glDeleteShader(vertex);
			return 0;
		}
		int program = GLES20.glCreateProgram();
		// If glCreateProgram returns 0, linking is skipped, the shaders are still deleted below,
		// and 0 is returned.
		if (program != 0) {
			GLES20.glAttachShader(program, vertex);
			GLES20.glAttachShader(program, fragment);
			GLES20.glLinkProgram(program);
			int[] linked = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
			if (linked[0] != GLES20.GL_TRUE) {
				Log.e(TAG, "could not link program: " + GLES20.glGetProgramInfoLog(program));
				GLES20.glDeleteProgram(program);
				program = 0;
			}
		}
		// flagged for deletion; they go with the program
		GLES20.glDeleteShader(vertex);
		GLES20.glDeleteShader(fragment);
		return program;
	}

	/**
	 * 0 is skipped, so this may be called for a program that was never created.
	 */
	static void deleteProgram(int program) {
		if (program != 0) {
			GLES20.glDeleteProgram(program);
		}
	}
}
