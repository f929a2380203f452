package com.gmail.ek9852.photoalbum.lite;

 class ElasticEasing {

    /**
     * Easing equation function for an elastic (exponentially decaying sine wave) easing in: accelerating from zero velocity.
     *
     * @param	time		Current time (in frames or seconds).
     * @param	begin		Starting value.
     * @param	change		Change needed in value.
     * @param	duration	Expected easing duration (in frames or seconds).
     * @return				The correct value.
     */
    public static float easeInElastic(float time, float begin, float change, float duration) {
        // Both ends return exactly begin and begin + change, since the decaying sine does not land
        // on them.
        if (time == 0) return begin;
        if ((time /= duration) == 1) return begin + change;
        // Period is 0.3 of the duration; the amplitude grows from 2^-10 of change at the start to
        // the full change at the end.
        float p = .3f * duration;
        float amplitude = (float) Math.pow(2, 10 * (time -= 1)) * change;
        // 6.2831855f is 2π; the p/4 phase makes the sine -1 at the end, so the result there is
        // begin + change.
        return -((float) Math.sin((time * duration - p / 4) * 6.2831855f / p) * amplitude) + begin;
    }

    /**
     * Easing equation function for an elastic (exponentially decaying sine wave) easing out: decelerating from zero velocity.
     *
     * @param	time		Current time (in frames or seconds).
     * @param	begin		Starting value.
     * @param	change		Change needed in value.
     * @param	duration	Expected easing duration (in frames or seconds).
     * @return				The correct value.
     */
    public static float easeOutElastic(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        if ((time /= duration) == 1) return begin + change;
        // Mirror of the in form: the amplitude decays from the full change to 2^-10 of it,
        // oscillating around the target.
        float p = .3f * duration;
        float amplitude = (float) Math.pow(2, -10 * time) * change;
        return (float) Math.sin((time * duration - p / 4) * 6.2831855f / p) * amplitude + change + begin;
    }

    /**
     * Easing equation function for an elastic (exponentially decaying sine wave) easing in/out: acceleration until halfway, then deceleration.
     *
     * @param	time		Current time (in frames or seconds).
     * @param	begin		Starting value.
     * @param	change		Change needed in value.
     * @param	duration	Expected easing duration (in frames or seconds).
     * @return				The correct value.
     */
    public static float easeInOutElastic(float time, float begin, float change, float duration) {
        if (time == 0) return begin;
        // Time runs over [0, 2] here, and each half covers half the change; the wider 0.45 period
        // softens the swing.
        if ((time /= duration / 2) == 2) return begin + change;
        float p = .45000002f * duration;
        float s = p / 4;
        if (time < 1) {
            float amplitude = (float) Math.pow(2, 10 * (time -= 1)) * change;
            return (float) Math.sin((time * duration - s) * 6.2831855f / p) * amplitude * -.5f + begin;
        }
        float amplitude = (float) Math.pow(2, -10 * (time -= 1)) * change;
        return (float) Math.sin((time * duration - s) * 6.2831855f / p) * amplitude * .5f + change + begin;
    }

}
