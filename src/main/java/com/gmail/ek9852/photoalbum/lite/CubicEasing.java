/*
 * Cubic ease-out and ease-in-out curves from b at t=0 to b+c at t=d; easeInOutCubic gives b+c/2 at
 * half time and b+0.0625c at a quarter.
 */
package com.gmail.ek9852.photoalbum.lite;

class CubicEasing {
  public static float easeOutCubic(float time, float begin, float change, float duration) {
    return change * ((time = time / duration - 1) * time * time + 1) + begin;
  }

  public static float easeInOutCubic(float time, float begin, float change, float duration)
  {
    if ((time /= (duration / 2)) < 1)
      return (change / 2 * time * time * time) + begin;
    return (change / 2 * ((time -= 2) * time * time + 2) + begin);
  }
}
