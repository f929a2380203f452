package com.gmail.ek9852.photoalbum.lite;

/**
 * Moves listener's translation from its value at the first update to targetColor over duration,
 * shaped by an easing mode.
 */
class ColorFadeAnimation extends SortableEntry
{
	float currentColor[];
	float targetColor[] = new float[3];
	SceneNode listener;
	int mode;
	final Timeline outer;
	public ColorFadeAnimation(Timeline outer, SceneNode listener, long start_time, long duration, int mode, float[] target_color)
	{
		super(outer, start_time, duration);
		this.outer = outer;
		this.listener = listener;
		this.mode = mode;
		// Copies the first three entries, so later changes to the caller's array have no effect.
		this.targetColor[0] = target_color[0];
		this.targetColor[1] = target_color[1];
		this.targetColor[2] = target_color[2];
	}
	
	@Override
	public void setStartTime(long start_time)
	{
		// The start value is read once, on the first update, not when the animation is built.
		if(currentColor == null)
		{
			currentColor = new float[3];
			listener.getTranslation(currentColor);
		}
		float x;
		// start_time acts as elapsed time: 250 of 1000 gives x = 0.25 before easing, and zero
		// duration jumps straight to the target.
		if(endTime != 0)
			x = start_time / (float)(endTime);
		else
			x = 1.0f;
		if(x > 1)
			x = 1;
		else if(x < 0)
			x = 0;
		
		x = Easing.ease(mode, x);
		
		float newTranslation[] = new float[3];
		newTranslation[0] = targetColor[0] * x + currentColor[0] * (1.0f - x);
		newTranslation[1] = targetColor[1] * x + currentColor[1] * (1.0f - x);
		newTranslation[2] = targetColor[2] * x + currentColor[2] * (1.0f - x);
		
		listener.setTranslation(newTranslation);
	}
}
