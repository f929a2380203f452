/*
 * Quadratic curves from b to b+c over d; at half time, in gives c/4, out 3c/4.
 */
package com.gmail.ek9852.photoalbum.lite;

 class QuadraticEasing
{
    public static float easeInQuad(float t, float b, float c, float d) {return c*(t/=d)*t + b;};
    public static float easeOutQuad(float t, float b, float c, float d) {return -c *(t/=d)*(t-2) + b;};
}
