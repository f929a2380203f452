/*
 * Sine curves from b to b+c over d; easeInOutSine reaches b+c/2 at half time.
 */
package com.gmail.ek9852.photoalbum.lite;

 class SineEasing {
    public static float easeInSine(float t, float b, float c, float d) {
        return -c * (float)Math.cos(t/d * (Math.PI/2)) + c + b;
    }
    public static float easeInOutSine(float t, float b, float c, float d) {
        return -c/2 * ((float) Math.cos(Math.PI*t/d) - 1) + b;
    }
}
