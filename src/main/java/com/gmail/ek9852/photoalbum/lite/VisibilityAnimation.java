package com.gmail.ek9852.photoalbum.lite;

/**
 * Instant event that shows or hides the target on every update call. The time value is
 * ignored.
 */
class VisibilityAnimation extends SortableEntry
{
	SceneNode target;
	boolean visible;
	
	public VisibilityAnimation(final Timeline owner, SceneNode target, long start, boolean visible)
	{
		super(owner, start, 0);
		this.target = target;
		this.visible = visible;
	}
		
	@Override
	public void update(long value)
	{
		if (visible)
		{
			target.show();
		}
		else
		{
			target.hide();
		}
	}
}
