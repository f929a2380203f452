/*
 * Holds one container's paging state for UpnpMediaProvider: the cached page, start and current
 * positions, the page offset, the container id and a wrap flag.
 */
package com.gmail.ek9852.photoalbum.lite;

import java.util.List;

class BrowseCursor {
    final UpnpMediaProvider owner;

    public List items;
    public int index;
    public int start;
    public int offset;
    public String containerId;
    public boolean atBeginning;

    BrowseCursor(UpnpMediaProvider owner) {
        this.owner = owner;
    }
}
