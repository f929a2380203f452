/*
 * A timeline entry that eases the target's rotation to toAngle over its duration, taking the start
 * angle on the first update.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Turns the target about an axis through a pivot, from its angle at the first tick to the given
 * angle, using the chosen easing.
 */
class RotationAnimation extends SortableEntry {
	final SceneNode target;
	final int easing;
	final float toAngle;
	final float[] axis;
	final float[] pivot;
	/**
	 * Null until the first update, so the start is the angle the target has when the animation
	 * begins, not when it is made.
	 */
	private Float fromAngle;

	RotationAnimation(Timeline owner, SceneNode target, long start, long duration, int easing, float toAngle,
			float[] axis, float[] pivot) {
		super(owner, start, duration);
		this.target = target;
		this.easing = easing;
		this.toAngle = toAngle;
		this.axis = axis.clone();
		this.pivot = pivot.clone();
	}

	@Override
	public void update(long elapsed) {
		if (fromAngle == null) {
			fromAngle = target.getRotation(new float[3], new float[3]);
		}
		float t = duration == 0 ? 1f : Math.max(0f, Math.min(1f, (float) elapsed / duration));
		float f = Easing.ease(easing, t);
		// The angle blends by the eased value: from 30 to 90 with f 0.5 gives 60; a zero duration
		// uses t of 1.
		target.setRotation(f * toAngle + (1f - f) * fromAngle, axis, pivot);
	}
}
