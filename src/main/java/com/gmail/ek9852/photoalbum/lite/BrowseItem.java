/*
 * Holds the icon resource, title, two description lines and the selectable flag that
 * UpnpListAdapter draws for one list row. The two shorter constructors fix selectable to false, so
 * those rows show their icon. Subclasses such as DeviceItem use the protected constructor and
 * supply text by overriding the getters.
 */
package com.gmail.ek9852.photoalbum.lite;

public class BrowseItem {
	private int iconRes;
	private String objectId;
	private String title;
	private String description;
	private String description2;
	private Boolean selectable;
	
	public BrowseItem(int iconRes, String objectId, Boolean selectable, String title, String description, String description2) {
		this.iconRes = iconRes;
		this.objectId = objectId;
		this.selectable = selectable;
		this.title = title;
		this.description = description;
		this.description2 = description2;
	}
	
	protected BrowseItem(int iconRes) {
		this(iconRes, null, false, null, null, null);
	}
	
	public BrowseItem(int iconRes, String title, String description) {
		this(iconRes, null, false, title, description, null);
	}
	
	public String getObjectId() {
		return "";
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	/**
	 * UpnpListAdapter unboxes this Boolean, so it must not be null; only the six-argument
	 * constructor can set it to something other than false.
	 */
	public Boolean isSelectable() {
		return selectable;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDescription2() {
		return description2;
	}
}
