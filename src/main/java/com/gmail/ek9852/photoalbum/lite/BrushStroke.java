/*
 * Channel 0 sets the fade-in level directly, and channel 1 sets the fade-out level to 1 minus
 * progress. Both levels therefore move away from their reset values as their channel advances. The
 * getters hand the two levels and the two texture indices back to VintageBrushRenderer for
 * drawing.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Holds one brush stroke's fade levels and front/back textures. The timeline drives it through
 * onValueChanged.
 */
class BrushStroke extends SceneNode implements TimelineListener
{
	private float fadeIn;
	private float fadeOut;
	private int frontTexture;
	private int backTexture;
	final VintageBrushRenderer owner;
	
	public BrushStroke(VintageBrushRenderer owner)
	{
		super();
		this.owner = owner;
	}
  @Override
  public void reset()
  {
    // The node's own state is reset first, and then the fades are set to their start values.
    super.reset();
    // Starting state: fade-in hidden (0) and fade-out fully shown (1).
    fadeIn = 0;
  	fadeOut = 1f;
  }
  
  public void setFadeIn(float value)
  {
    fadeIn = value;
  }			
  
  public void setFrontTexture(int index)
  {
	  frontTexture = index;
  }

	@Override
	public void onValueChanged(int id, float value)
	{
		switch (id)
		{
			case 0: // FADE-IN
				setFadeIn(value);
				break;
			case 1: // FADE-OUT(1-value)
				// Worked number: timeline value 0.25 gives fadeOut 0.75.
				setFadeOut(1f - value);
				break;
			// Any other id is ignored.
			default:
		}
  }

  public void setFadeOut(float value)
  {
    fadeOut = value;
  }

  public void setBackTexture(int index)
  {
	  backTexture = index;
  }
  
  public float getFadeIn()
  {
	  return fadeIn;
  }
  
  public float getFadeOut()
  {
	  return fadeOut;
  }
  
  public int getFrontTexture()
  {
	  return frontTexture;
  }
  
  public int getBackTexture()
  {
	  return backTexture;
  }
}
