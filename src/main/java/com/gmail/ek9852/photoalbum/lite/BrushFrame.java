package com.gmail.ek9852.photoalbum.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * This class interpolates two sets of quad coordinates from their start
 * values towards their target values.
 */
class BrushFrame extends SceneNode implements TimelineListener {
	/**
	 * Each array holds 8 floats, matching the 32-byte buffer.
	 */
	private float[] startTop = new float[8];
	private float[] currentTop = new float[8];
	private float[] targetTop = new float[8];
	private float[] startBottom = new float[8];
	private float[] currentBottom = new float[8];
	private float[] targetBottom = new float[8];
	private int index;

	private FloatBuffer buffer = ByteBuffer.allocateDirect(32)
			.order(ByteOrder.nativeOrder()).asFloatBuffer();
	
	final BrushRenderer renderer;
	
	public BrushFrame(BrushRenderer renderer){
		this.renderer = renderer;
	}

	/**
	 * The same buffer is refilled on every call, so a top buffer must be used before asking for
	 * the bottom one.
	 */
	public FloatBuffer getBuffer(boolean top) {
		buffer.position(0);
		if (top) {
			buffer.put(currentTop);
		} else {
			buffer.put(currentBottom);
		}
		buffer.position(0);
		return buffer;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** This observer is dispatched when animating towards the target frame. */
	@Override
	public void onValueChanged(int targetId, float value) {
		for (int i = 0; i < 8; i++) {
			// Linear interpolation: value 0 gives start and 1 gives target. For example, start 0,
			// target 2 and value 0.25 give 0.5.
			currentTop[i] = startTop[i] + (targetTop[i] - startTop[i]) * value;
			currentBottom[i] = startBottom[i] + (targetBottom[i] - startBottom[i]) * value;
		}
	}

	/** Sets the start and target coordinates; the current ones restart from the start. */
	public void setCoordinates(float[] top0, float[] top1, float[] bottom0, float[] bottom1) {
		// Every argument needs at least 8 elements, or arraycopy throws. The values are copied, so
		// callers may reuse their arrays.
		System.arraycopy(top0, 0, startTop, 0, startTop.length);
		System.arraycopy(top0, 0, currentTop, 0, currentTop.length);
		System.arraycopy(top1, 0, targetTop, 0, targetTop.length);
		System.arraycopy(bottom0, 0, startBottom, 0,
				startBottom.length);
		System.arraycopy(bottom0, 0, currentBottom, 0,
				currentBottom.length);
		System.arraycopy(bottom1, 0, targetBottom, 0,
				targetBottom.length);
	}

	public int getIndex() {
		return index;
	}
}
