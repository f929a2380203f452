package com.gmail.ek9852.photoalbum.lite;

class MessageHandler implements TimelineListener
{
	final FashionLineRenderer 	renderer;

	MessageHandler(FashionLineRenderer renderer)
	{
		this.renderer = renderer;
	}
  /**
   * While the scene is ready and unfinished, message 1 re-arms itself after 30; otherwise the
   * opening is scheduled. Other values are ignored.
   */
  @Override
  public void onValueChanged(int message, float oldValue) {
	switch (message)
	{
	case 1:
		if (renderer.video.isActive() && !renderer.video.isFinished())
			renderer.timeline.scheduleEvent(1, 30, this);
		else
			FashionLineRenderer.startOpening(renderer, this);
		break;
	case 2:
		// With finishing requested, frame 8 or an earlier wrap requests a stop instead of advancing.
		if (renderer.finishRequested && (renderer.frameIndex == 8 || renderer.wrapped))
		{
			renderer.finished = true;
		}
		else
		{
			// Cycle through the nine frames
			renderer.frameIndex = (renderer.frameIndex + 1) % 9;
			// Example: 8 wraps to 0 and marks wrapped.
			if (renderer.frameIndex == 0)
				renderer.wrapped = true;
			FashionLineRenderer.startSlide(renderer, this, 0);
		}
		break;
	}
  }
}
