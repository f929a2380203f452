/*
 * Quartic curves from b to b+c over d; at half time easeInQuart gives b+c/16, while easeInOutQuart
 * gives b+c/2.
 */
package com.gmail.ek9852.photoalbum.lite;

 class QuarticEasing {
    public static float easeInQuart(float t, float b, float c, float d) {return c*(t/=d)*t*t*t + b;}
    public static float easeOutQuart(float t, float b, float c, float d) {return -c * ((t=t/d-1)*t*t*t - 1) + b;};
    public static float easeInOutQuart(float t, float b, float c, float d) {
        if ((t/=d/2) < 1) return c/2*t*t*t*t + b;
        return -c/2 * ((t-=2)*t*t*t - 2) + b;
    }
}
