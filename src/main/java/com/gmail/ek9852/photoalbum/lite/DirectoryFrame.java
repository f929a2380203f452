package com.gmail.ek9852.photoalbum.lite;

import jcifs.smb.SmbFile;

/**
 * One level of the walk: a directory listing and the index of the next entry to visit.
 */
class DirectoryFrame
{
	final SmbMediaProvider owner;
	//Current frame directory to connect
	public SmbFile[] files;
	//Current read position (index to files)
	public int index;
	
	DirectoryFrame(SmbMediaProvider owner)
	{
		this.owner = owner;
	}
	
}
