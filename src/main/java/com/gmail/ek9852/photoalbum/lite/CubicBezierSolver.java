package com.gmail.ek9852.photoalbum.lite;

class CubicBezierSolver {
  /**
   * Returns the reciprocal of dx/dt, so the Newton step multiplies by it instead of dividing.
   */
  private static float bezierDerivative(float t,float c2x,float c1x,float c0x)
  {
    return 1 / (3 * c2x * t * t + 2 * c1x * t + c0x);
  }

  public static float solveCubicBezier(float progress,float p1x,float p1y,float p2x,float p2y)
  {
    // Power-basis coefficients with P0 = (0,0) and P3 = (1,1). With p1 = (1/3,1/3) and p2 =
    // (2/3,2/3) they reduce to x(t) = t, which the first step solves exactly.
    float a3x = 1.0f - 0.0f - 3.0f * p2x + 3.0f * p1x;
    float a2x = 3.0f * p2x - 6.0f * p1x + 3.0f * 0.0f;
    float a1x = 3.0f * p1x - 3.0f * 0.0f;
    float a0x = 0.0f;
    float a3y = 1.0f - 0.0f - 3.0f * p2y + 3.0f * p1y;
    float a2y = 3.0f * p2y - 6.0f * p1y + 3.0f * 0.0f;
    float a1y = 3.0f * p1y - 3.0f * 0.0f;
    float a0y = 0.0f;
    float x = progress;
    // Newton iterations solving x(t) = progress
    for (int i = 0; i < 5; i++)
    {
      float currentX = sampleX(x, a3x, a2x, a1x, a0x) - progress;
      // At most five steps. An exact hit stops them, as a zero slope there (a control point's x
      // at 0 or 1) would give 0 × infinity; clamping keeps t on the curve segment.
      if (currentX == 0.0f) break;
      x -= currentX * bezierDerivative(x, a3x, a2x, a1x);
      if (x < 0.0f) x = 0.0f;
      if (x > 1.0f) x = 1.0f;
    }
    return sampleY(x,a3y,a2y,a1y,a0y);
  }

  private static float sampleX(float x,float c3x,float c2x,float c1x,float c0x)
  {
    return x * x * x * c3x + x * x * c2x + c1x * x + c0x;
  }
  private static float sampleY(float x,float c3y,float c2y,float c1y,float c0y)
  {
    return x * x * x * c3y + x * x * c2y + c1y * x + c0y;
  }
}
