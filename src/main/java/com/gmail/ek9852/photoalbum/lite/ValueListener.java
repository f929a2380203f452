/*
 * Callback receiving an integer index paired with a float value.
 */
package com.gmail.ek9852.photoalbum.lite;

interface ValueListener {
	void onValueChanged(int index, float value);
}
