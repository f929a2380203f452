/*
 * Per-axis lattice cell: two wrapped corner indices and the offset from each corner.
 */
package com.gmail.ek9852.photoalbum.lite;

class NoiseCell {
	public int index0;
	public int index1;
	public float fraction;
	public float fractionMinusOne;
}
