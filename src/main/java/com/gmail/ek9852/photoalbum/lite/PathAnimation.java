package com.gmail.ek9852.photoalbum.lite;

/**
 * Moves the target along a quadratic Bezier curve from the state it has when first updated,
 * through the control values, to the end values.
 */
class PathAnimation extends SortableEntry {
	final Timeline target;
	float[] startPosition = new float[3];
	float[] controlPosition = new float[3];
	float[] endPosition = new float[3];
	float[] startRotation = new float[3];
	float[] controlRotation = new float[3];
	float[] endRotation = new float[3];
	float[] startScale = new float[3];
	float startZ;
	float controlZ;
	float endZ;
	int degree;
	boolean started;

	public PathAnimation(Timeline t, long startTime, long endTime, int easingDegree,
			float[] controlPosition, float[] endPosition,
			float[] controlRotation, float[] endRotation,
			float controlZ, float endZ) {
		super(t, startTime, endTime);
		target = t;
		degree = easingDegree;
		this.controlPosition[0] = controlPosition[0];
		this.controlPosition[1] = controlPosition[1];
		this.controlPosition[2] = controlPosition[2];
		this.endPosition[0] = endPosition[0];
		this.endPosition[1] = endPosition[1];
		this.endPosition[2] = endPosition[2];
		this.controlRotation[0] = controlRotation[0];
		this.controlRotation[1] = controlRotation[1];
		this.controlRotation[2] = controlRotation[2];
		this.endRotation[0] = endRotation[0];
		this.endRotation[1] = endRotation[1];
		this.endRotation[2] = endRotation[2];
		this.controlZ = controlZ;
		this.endZ = endZ;
	}

	@Override
	public void setStartTime(long startTime) {
		// The start state is captured once, on the first call, so later calls keep interpolating
		// from the same origin and not from the position already moved.
		if (started == false) {
			started = true;
			startPosition[0] = target.position[0];
			startPosition[1] = target.position[1];
			startPosition[2] = target.position[2];
			startRotation[0] = target.direction[0];
			startRotation[1] = target.direction[1];
			startRotation[2] = target.direction[2];
			startZ = target.rotationAngle;
			startScale[0] = target.up[0];
			startScale[1] = target.up[1];
			startScale[2] = target.up[2];
		}
		// Progress is the argument divided by endTime, clamped to [0, 1]; an endTime of 0 jumps
		// straight to the end. For example, 250 / 1000 gives 0.25 before easing.
		float x = endTime != 0 ? (float)(startTime) / endTime : 1;
		if (x > 1.f) {
			x = 1.f;
		}
		if (x < 0.f) {
			x = 0.f;
		}
		x = Easing.ease(degree, x);
		// B(t) = (1 - t)**2 * P0 + 2*(1-t)*t*P1 + t**2 * P2,  t \in [0, 1]
		float _x = 1 - x;
		float _x2 = _x * _x;
		// The three weights always sum to 1; at x = 0.5 they are 0.25, 0.5 and 0.25.
		float _x_x = _x * 2 * x;
		float x2 = x * x;
		target.position[0] = _x2 * startPosition[0] +
				_x_x * controlPosition[0] +
				x2 * endPosition[0];
		target.position[1] = _x2 * startPosition[1] +
				_x_x * controlPosition[1] +
				x2 * endPosition[1];
		target.position[2] = _x2 * startPosition[2] +
				_x_x * controlPosition[2] +
				x2 * endPosition[2];
		target.direction[0] = _x2 * startRotation[0] +
				_x_x * controlRotation[0] +
				x2 * endRotation[0];
		target.direction[1] = _x2 * startRotation[1] +
				_x_x * controlRotation[1] +
				x2 * endRotation[1];
		target.direction[2] = _x2 * startRotation[2] +
				_x_x * controlRotation[2] +
				x2 * endRotation[2];
		target.rotationAngle = _x2 * startZ +
				_x_x * controlZ +
				x2 * endZ;
	}
}
