/*
 * A Plank that also keeps its owning SplatterRenderer and a plain integer index, set and read
 * through accessors.
 */
package com.gmail.ek9852.photoalbum.lite;

class IndexHolder extends Plank {
    final SplatterRenderer owner;
    private int index;
    public IndexHolder(SplatterRenderer owner) {
        super();
        this.owner = owner;
    }
    
    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }
}
