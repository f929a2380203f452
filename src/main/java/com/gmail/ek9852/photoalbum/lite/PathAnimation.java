/*
 * Moves a Timeline target along a quadratic Bézier curve: its position, direction and
 * rotationAngle each blend from the values they hold at the first update, through a control value,
 * to an end value. The constructor copies the control and end arrays element by element, so
 * callers may reuse theirs. Each update turns elapsed time into eased progress and writes the
 * blended values straight into the target's fields.
 */
package com.gmail.ek9852.photoalbum.lite;

class PathAnimation extends SortableEntry {
	final Timeline target;
	float[] startPosition = new float[3];
	float[] controlPosition = new float[3];
	float[] endPosition = new float[3];
	float[] startDirection = new float[3];
	float[] controlDirection = new float[3];
	float[] endDirection = new float[3];
	float[] startUp = new float[3];
	float startRoll;
	float controlRoll;
	float endRoll;
	int degree;
	boolean started;

	/**
	 * Each array argument must hold at least three elements; only indices 0 to 2 are read.
	 */
	public PathAnimation(Timeline t, long startTime, long duration, int easingDegree,
			float[] controlPosition, float[] endPosition,
			float[] controlDirection, float[] endDirection,
			float controlRoll, float endRoll) {
		super(t, startTime, duration);
		target = t;
		degree = easingDegree;
		this.controlPosition[0] = controlPosition[0];
		this.controlPosition[1] = controlPosition[1];
		this.controlPosition[2] = controlPosition[2];
		this.endPosition[0] = endPosition[0];
		this.endPosition[1] = endPosition[1];
		this.endPosition[2] = endPosition[2];
		this.controlDirection[0] = controlDirection[0];
		this.controlDirection[1] = controlDirection[1];
		this.controlDirection[2] = controlDirection[2];
		this.endDirection[0] = endDirection[0];
		this.endDirection[1] = endDirection[1];
		this.endDirection[2] = endDirection[2];
		this.controlRoll = controlRoll;
		this.endRoll = endRoll;
	}

	@Override
	public void update(long elapsed) {
		// Start values are captured lazily on the first update, not in the constructor, so the
		// curve begins wherever the target is when this animation first runs.
		if (started == false) {
			started = true;
			startPosition[0] = target.position[0];
			startPosition[1] = target.position[1];
			startPosition[2] = target.position[2];
			startDirection[0] = target.direction[0];
			startDirection[1] = target.direction[1];
			startDirection[2] = target.direction[2];
			startRoll = target.rotationAngle;
			startUp[0] = target.up[0];
			startUp[1] = target.up[1];
			startUp[2] = target.up[2];
		}
		// Progress is the argument divided by duration, clamped to [0, 1]; a duration of 0 jumps
		// straight to the end. For example, 250 / 1000 gives 0.25 before easing.
		float x = duration != 0 ? (float)(elapsed) / duration : 1;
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
		target.direction[0] = _x2 * startDirection[0] +
				_x_x * controlDirection[0] +
				x2 * endDirection[0];
		target.direction[1] = _x2 * startDirection[1] +
				_x_x * controlDirection[1] +
				x2 * endDirection[1];
		target.direction[2] = _x2 * startDirection[2] +
				_x_x * controlDirection[2] +
				x2 * endDirection[2];
		target.rotationAngle = _x2 * startRoll +
				_x_x * controlRoll +
				x2 * endRoll;
	}
}
