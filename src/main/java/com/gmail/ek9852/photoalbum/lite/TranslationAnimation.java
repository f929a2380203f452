/*
 * Moves a SceneNode's translation along a straight line from a start point to a fixed end point,
 * with the fraction shaped by Easing.ease. The constructor passes owner, start time and duration
 * to SortableEntry. Each update turns the elapsed time into a fraction and writes a fresh
 * position, so the node follows the curve one step at a time.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Moves target's translation from its value at the first update to toTranslation over duration,
 * shaped by an easing mode.
 */
class TranslationAnimation extends SortableEntry
{
	float fromTranslation[];
	float toTranslation[] = new float[3];
	SceneNode target;
	int mode;
	public TranslationAnimation(Timeline owner, SceneNode target, long start_time, long duration, int mode, float[] to_translation)
	{
		super(owner, start_time, duration);
		this.target = target;
		this.mode = mode;
		// Copies the first three entries, so later changes to the caller's array have no effect.
		this.toTranslation[0] = to_translation[0];
		this.toTranslation[1] = to_translation[1];
		this.toTranslation[2] = to_translation[2];
	}
	
	@Override
	public void update(long elapsed)
	{
		// The start value is read once, on the first update, not when the animation is built.
		if(fromTranslation == null)
		{
			fromTranslation = new float[3];
			target.getTranslation(fromTranslation);
		}
		float x;
		// 250 of 1000 elapsed gives x = 0.25 before easing, and zero duration jumps straight to
		// the target.
		if(duration != 0)
			x = elapsed / (float)(duration);
		else
			x = 1.0f;
		// Clamping keeps the fraction within 0..1 before easing, so late or early calls land
		// exactly on the end or start point.
		if(x > 1)
			x = 1;
		else if(x < 0)
			x = 0;
		
		x = Easing.ease(mode, x);
		
		float newTranslation[] = new float[3];
		// With eased x = 0.25, a start of 0 and an end of 8 give 8*0.25 + 0*0.75 = 2.
		newTranslation[0] = toTranslation[0] * x + fromTranslation[0] * (1.0f - x);
		newTranslation[1] = toTranslation[1] * x + fromTranslation[1] * (1.0f - x);
		newTranslation[2] = toTranslation[2] * x + fromTranslation[2] * (1.0f - x);
		
		target.setTranslation(newTranslation);
	}
}
