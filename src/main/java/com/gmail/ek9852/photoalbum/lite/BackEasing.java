/*
 * Back easing curves that overshoot by the constant s; with b=0, c=1 and d=1, easeInBack at t=0.5
 * gives about -0.088, dipping below the start before rising. easeInOutBack scales s by 1.525 once
 * in whichever branch runs.
 */
package com.gmail.ek9852.photoalbum.lite;

 class BackEasing {
  public static float easeInBack(float t, float b, float c, float d) {
    float s = 1.70158f;
    return c * (t /= d) * t * ((s + 1) * t - s) + b;
  }
  public static float easeOutBack(float t, float b, float c, float d) {
    float s = 1.70158f;
    return c * ((t = t / d - 1) * t * ((s + 1) * t + s) + 1) + b;
  }
  public static float easeInOutBack(float t, float b, float c, float d) {
    float s = 1.70158f;
    if ((t /= d / 2) < 1) return c / 2 * (t * t * (((s *= (1.525f)) + 1) * t - s)) + b;
    return c / 2 * ((t -= 2) * t * (((s *= (1.525f)) + 1) * t + s) + 2) + b;
  }
}
