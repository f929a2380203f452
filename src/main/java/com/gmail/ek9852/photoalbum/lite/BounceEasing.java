package com.gmail.ek9852.photoalbum.lite;

/**
 * A bounce effect, similar to a ball dropped onto a floor that
 * bounces back up and drops again before it comes to a halt.
 */
class BounceEasing {
  /**
   * Mirror of easeOutBounce in both time and value.
   */
  public static float easeInBounce(float time, float begin, float change, float duration) {
    return change - easeOutBounce(duration-time, 0, change, duration) + begin;
  }
  /**
   * Four parabolas split at 1/2.75, 2/2.75 and 2.5/2.75 of the duration. The rest levels .75,
   * .9375 and .984375 give shrinking bounces, and at time == duration the last one reaches exactly
   * change.
   */
  public static float easeOutBounce(float time, float begin, float change, float duration) {
    if ((time/=duration) < (1/2.75f)) {
      return change*(7.5625f*time*time) + begin;
    } else if (time < (2/2.75f)) {
      return change*(7.5625f*(time-=(1.5f/2.75f))*time + .75f) + begin;
    } else if (time < (2.5/2.75)) {
      return change*(7.5625f*(time-=(2.25f/2.75f))*time + .9375f) + begin;
    } else {
      return change*(7.5625f*(time-=(2.625f/2.75f))*time + .984375f) + begin;
    }
  }
  public static float easeInOutBounce(float time, float begin, float change, float duration) {
    if (time < duration/2) return easeInBounce(time*2, 0, change, duration) * .5f + begin;
    else return easeOutBounce(time*2-duration, 0, change, duration) * .5f + change*.5f + begin;
  }
}
