/*
 * Straight-line value from b at t=0 to b+c at t=d.
 */
package com.gmail.ek9852.photoalbum.lite;

class LinearEasing {
    public static float linear(float t, float b, float c, float d) {
        return c*t/d + b;
    }
}
