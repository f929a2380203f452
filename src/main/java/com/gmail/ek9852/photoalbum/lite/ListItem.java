/*
 * Adapts a ContentEntry to a BrowseItem, passing its object id and title through. Entries that are
 * MediaContainers count as albums.
 */
package com.gmail.ek9852.photoalbum.lite;

import android.content.res.Resources;

public class ListItem extends BrowseItem
{
	private final ContentEntry item;

	private final Resources resources;

	public ListItem(Resources r, int id, ContentEntry e)
	{
		super(id);
		item = e;
		resources = r;
	}

	@Override
	public String getObjectId()
	{
		return item.objectId;
	}

	@Override
	public String getTitle()
	{
		return item.title;
	}

	@Override
	public String getDescription()
	{
		if (!isAlbum())
			return "";
		// Albums show the child count followed by the items string, or the folder string when
		// childCount is null. Non-albums get an empty string.
		return getAlbum().childCount != null ? getAlbum().childCount + " "
				+ resources.getString(R.string.info_items) : resources
				.getString(R.string.info_folder);
	}

	@Override
	public String getDescription2()
	{
		return null;
	}

	public MediaContainer getAlbum()
	{
		return isAlbum() ? (MediaContainer) item : null;
	}

	public boolean isAlbum()
	{
		return item instanceof MediaContainer;
	}
}
