/*
 * Blends a node's scale per axis from the value read off the node on its first update to a stored
 * target; the Timeline's elapsed time becomes a 0..1 fraction, clamped and reshaped by
 * Easing.ease. Timeline.scheduleScale creates it, and the Timeline calls update on each advance.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Interpolates the target's scale from its value at the first tick toward toScale, using the
 * chosen easing.
 */
class ScaleAnimation extends SortableEntry
{
	/**
	 * Stays null until the first update, so it also marks that the start value has not been read
	 * yet.
	 */
	float[] fromScale;
	float[] toScale = new float[3];
  int easing;
  SceneNode target;
	
	public ScaleAnimation(final Timeline owner, SceneNode target, long start, long duration, int easing, float[] value)
	{
		super(owner, start, duration);
		this.target = target;
		this.easing = easing;
	  // Three components are copied, so value needs length 3 or more.
	  toScale[0] = value[0];
	  toScale[1] = value[1];
	  toScale[2] = value[2];
	}

	@Override
	public void update(long elapsed)
	{
	  // The start value is captured lazily on the first tick, not at construction.
	  if (fromScale == null)
	  {
		  fromScale = new float[3];
	    target.getScale(fromScale);
	  }
    
    float factor;
    if (duration != 0)
    {
      // Worked number: 250 elapsed with duration 1000 gives factor 0.25. duration 0 jumps straight to
      // the end value.
      factor = (float) elapsed / (float) duration;
    }
    else
    {
      factor = 1.0f;
    }
    // clamp factor to 0~1
    if (factor > 1.0f) factor = 1.0f;
    if (factor < 0.0f) factor = 0.0f;
    float newFactor = Easing.ease(easing, factor);
    
    float[] scale = new float[3];
    // Worked number: an eased 0.25, from 1 and to 2, gives 0.25*2 + 0.75*1 = 1.25.
    scale[0] = newFactor * toScale[0] + (1f - newFactor) * fromScale[0];
    scale[1] = newFactor * toScale[1] + (1f - newFactor) * fromScale[1];
    scale[2] = newFactor * toScale[2] + (1f - newFactor) * fromScale[2];
    
    target.setScale(scale);
	}
}
