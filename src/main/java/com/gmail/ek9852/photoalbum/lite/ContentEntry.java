/*
 * Plain holder for one browse result's object id, title, detail text and parent id.
 */
package com.gmail.ek9852.photoalbum.lite;

class ContentEntry {
	public String objectId;
	public String title;
	public String detail;
	public String parentId;
}
