/*
 * Every style calls a curve with begin 0, change 1 and duration 1, so currentTime is a fraction
 * from 0 to 1 and the result is progress running from 0 at time 0 to 1 at time 1; back and elastic
 * styles leave that range on the way.
 */
package com.gmail.ek9852.photoalbum.lite;

/**
 * Maps an easing style id to an easing curve evaluated over a unit duration.
 */
class Easing {
  /**
   * Control points (p1x, p1y) and (p2x, p2y) shape a curve fixed at (0,0) and (1,1); t is taken as
   * the x value and the curve's y at that x is returned.
   */
  public static float cubicBezier(float t, float p1x, float p1y, float p2x, float p2y) {
    return CubicBezierSolver.solveCubicBezier(t,p1x,p1y,p2x,p2y);
  }

  /**
   * Examples: style 5 at 0.25 gives 0.25, style 3 at 0.5 gives 0.75, and style 4 at 0.5 gives
   * 0.25.
   */
  public static float ease(int style, float currentTime)
  {
    float multiplier = 1.0f;
    float b = 0.0f;
    switch (style)
    {
      case 2:
        return SineEasing.easeInOutSine(currentTime, b, multiplier, multiplier);
      case 3:
        return QuadraticEasing.easeOutQuad(currentTime, b, multiplier, multiplier);
      case 4:
        return QuadraticEasing.easeInQuad(currentTime, b, multiplier, multiplier);
      case 5:
        return LinearEasing.linear(currentTime, b, multiplier, multiplier);
      case 6:
        return QuarticEasing.easeInQuart(currentTime, b, multiplier, multiplier);
      case 7:
        return QuarticEasing.easeInOutQuart(currentTime, b, multiplier, multiplier);
      case 8:
        return QuarticEasing.easeOutQuart(currentTime, b, multiplier, multiplier);
      case 9:
        return ExponentialEasing.easeInExpo(currentTime, b, multiplier, multiplier);
      case 10:
        return ExponentialEasing.easeOutExpo(currentTime, b, multiplier, multiplier);
      case 11:
        return ElasticEasing.easeInElastic(currentTime, b, multiplier, multiplier);
      case 12:
        return ElasticEasing.easeInOutElastic(currentTime, b, multiplier, multiplier);
      case 13:
        return ElasticEasing.easeOutElastic(currentTime, b, multiplier, multiplier);
      case 14:
        return BounceEasing.easeInBounce(currentTime, b, multiplier, multiplier);
      case 15:
        return BounceEasing.easeOutBounce(currentTime, b, multiplier, multiplier);
      case 16:
        return BounceEasing.easeInOutBounce(currentTime, b, multiplier, multiplier);
      case 17:
        return BackEasing.easeInBack(currentTime, b, multiplier, multiplier);
      case 18:
        return BackEasing.easeOutBack(currentTime, b, multiplier, multiplier);
      case 19:
        return BackEasing.easeInOutBack(currentTime, b, multiplier, multiplier);
      case 20:
        return CubicEasing.easeOutCubic(currentTime,b,multiplier,multiplier);
      case 21:
        return CubicEasing.easeInOutCubic(currentTime,b,multiplier,multiplier);
    }
      // Style ids without a case, including 0, 1 and anything above 21, fall through to
      // easeInSine.
      return SineEasing.easeInSine(currentTime, b, multiplier, multiplier);
  }
}
