package com.gmail.ek9852.photoalbum.lite;

class ExponentialEasing {

    /**
     * Easing equation function for an exponential easing in: accelerating from zero velocity.
     *
     * @param	time		Current time (in frames or seconds).
     * @param	begin		Starting value.
     * @param	change		Change needed in value.
     * @param	duration	Expected easing duration (in frames or seconds).
     * @return				The correct value.
     */
    public static float easeInExpo(float time, float begin, float change, float duration) {
        // At time 0, 2^(10·(t/d − 1)) is 2^-10, about 0.001, so the start is special-cased to
        // return begin exactly.
        return  (time==0) ? begin : begin + (float) Math.pow(2, 10 * (time/duration - 1)) * change;
    }

    /**
     * Easing equation function for an exponential easing out: decelerating from zero velocity.
     *
     * @param	time		Current time (in frames or seconds).
     * @param	begin		Starting value.
     * @param	change		Change needed in value.
     * @param	duration	Expected easing duration (in frames or seconds).
     * @return				The correct value.
     */
    public static float easeOutExpo(float time, float begin, float change, float duration) {
        // The end is special-cased too, since 1 − 2^-10 falls just short of the full change; both
        // checks are exact float comparisons.
        return (time==duration) ? begin + change : (-(float) Math.pow(2, -10 * time / duration) + 1) * change + begin;
    }

}
