package com.gmail.ek9852.photoalbum.lite;

/**
 * Interpolates the target's scale from its value at the first tick toward toColor, using the
 * chosen easing.
 */
class ColorFadeAnimation2 extends SortableEntry
{
	float[] fromColor;
	float[] toColor = new float[3];
  int easing;
  SceneNode target;
	final Timeline owner2;
	
	public ColorFadeAnimation2(final Timeline owner, SceneNode target, long start, long duration, int easing, float[] value)
	{
		super(owner, start, duration);
		owner2 = owner;
		this.target = target;
		this.easing = easing;
	  // Three components are copied, so value needs length 3 or more.
	  toColor[0] = value[0];
	  toColor[1] = value[1];
	  toColor[2] = value[2];
	}

	@Override
	public void setStartTime(long value)
	{
	  // The start value is captured lazily on the first tick, not at construction.
	  if (fromColor == null)
	  {
		  fromColor = new float[3];
	    target.getScale(fromColor);
	  }
    
    float factor;
    if (endTime != 0)
    {
      // Worked number: value 250 with endTime 1000 gives factor 0.25. endTime 0 jumps straight to
      // the end value.
      factor = (float) value / (float) endTime;
    }
    else
    {
      factor = 1.0f;
    }
    // clamp factor to 0~1
    if (factor > 1.0f) factor = 1.0f;
    if (factor < 0.0f) factor = 0.0f;
    float newFactor = Easing.ease(easing, factor);
    
    float[] value2 = new float[3];
    value2[0] = newFactor * toColor[0] + (1f - newFactor) * fromColor[0];
    value2[1] = newFactor * toColor[1] + (1f - newFactor) * fromColor[1];
    value2[2] = newFactor * toColor[2] + (1f - newFactor) * fromColor[2];
    
    target.setScale(value2);
	}
}
