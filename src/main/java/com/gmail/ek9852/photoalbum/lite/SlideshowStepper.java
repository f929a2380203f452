package com.gmail.ek9852.photoalbum.lite;

/**
 * Timeline listener for the slideshow. Id 1 polls the player and id 2 advances to the next of 8
 * slides.
 */
class SlideshowStepper implements TimelineListener
{
	final VintageBrushRenderer owner;

	SlideshowStepper(VintageBrushRenderer owner)
	{
		this.owner = owner;
	}

	@Override
	public void onValueChanged(int id, float value)
	{
		if (id == 1)
		{
	  	if (!owner.video.isActive())
	  	{
	  		// With finishing requested, playback stops after the last slide or once the show has wrapped
	  		// around.
	  		if (owner.finishRequested && (owner.currentIndex == 7 || owner.wrapped))
	  		{
	  			owner.finished = true;
	  		}
	  		else
	  		{
				  long delay = 0;
					// Strokes are staggered across 2500 ms. Worked number: 10 strokes start 250 ms
					// apart. An empty array throws ArithmeticException.
					final long duration = 2500 / owner.strokes.length;
					for (BrushStroke node : owner.strokes)
					{
            owner.timeline.scheduleProgress(1, 1000, delay,  node);
						delay += duration;
					}
					delay = 0;
					final long coloredDuration = 2500 / owner.coloredStrokes.length;
					for (ColoredBrushStroke node : owner.coloredStrokes)
					{
            owner.timeline.scheduleProgress(1, 1000, delay,  node);
						delay += coloredDuration;
					}

					owner.timeline.scheduleScale(owner.layers[owner.currentIndex], 3500,  0, 5, new float[] { 0.95f, 0.95f, 1f });
					// next slide will start when the camera move ends
					owner.timeline.scheduleEvent(2, 3500,  this);
	  		}
	  		return;
	  	}

	  	if (!owner.video.isFinished())
	  	{
	  		// video not finished yet, check again in 100ms
	  		owner.timeline.scheduleEvent(1, 100,  this);
	  	}
	  	else
	  	{
	  		owner.video.uploadTexture(owner.textures[owner.currentIndex], owner.photos[owner.currentIndex].width, owner.photos[owner.currentIndex].height);
	  		// check again in 1.5 seconds
	  		owner.timeline.scheduleEvent(1, 1500,  this);
	  	}
		}
		else if (id == 2)
		{
			// advance to next slide
			owner.currentIndex = (owner.currentIndex + 1) % 8;
			if (owner.currentIndex == 0)
			{
				owner.wrapped = true;
			}
			owner.scheduleAnimation(this);
		}
	}
}
