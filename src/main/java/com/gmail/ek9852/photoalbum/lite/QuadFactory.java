/*
 * Builds direct float buffers of rectangle rings for GL triangle strips, centred on the origin,
 * with no texture coordinates.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Vertex buffers of frames around a quad. */
final class QuadFactory {
	private QuadFactory() {
	}

	/**
	 * The ring between a centred outer rectangle and a centred inner one, x y z per vertex, as a
	 * GL_TRIANGLE_STRIP of 10 vertices: inner and outer top right, top left, bottom left, bottom
	 * right, then top right again to close it.
	 */
	static FloatBuffer createQuadBuffer(float outerWidth, float outerHeight, float innerWidth, float innerHeight) {
		// Sizes are halved because the ring is centred: outer 4 by 2 and inner 2 by 1 give a first
		// pair (1, 0.5, 0) and (2, 1, 0).
		float ow = outerWidth / 2, oh = outerHeight / 2, iw = innerWidth / 2, ih = innerHeight / 2;
		float[] ring = {
				iw, ih, 0, ow, oh, 0,
				-iw, ih, 0, -ow, oh, 0,
				-iw, -ih, 0, -ow, -oh, 0,
				iw, -ih, 0, ow, -oh, 0,
				iw, ih, 0, ow, oh, 0 };
		FloatBuffer buffer = ByteBuffer.allocateDirect(ring.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(ring).position(0);
		return buffer;
	}
}
