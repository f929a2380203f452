package com.gmail.ek9852.photoalbum.lite;

/**
 * Instant event that shows or hides the target on every setStartTime call. The time value is
 * ignored.
 */
class VisibilityAnimation extends SortableEntry
{
	final Timeline owner3;
	SceneNode target;
	boolean visible;
	
	public VisibilityAnimation(final Timeline owner, SceneNode target, long start, boolean visible)
	{
		super(owner, start, 0);
		owner3 = owner;
		this.target = target;
		this.visible = visible;
	}
		
	@Override
	public void setStartTime(long value)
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
