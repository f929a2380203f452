/*
 * A ContentEntry that also carries an optional child count, left null when absent.
 */
package com.gmail.ek9852.photoalbum.lite;

public class MediaContainer extends ContentEntry {
	public Integer childCount;
}
