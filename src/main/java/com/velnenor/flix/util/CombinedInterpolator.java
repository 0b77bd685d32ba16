package com.velnenor.flix.util;

import android.view.animation.Interpolator;

/**
 * Plays interpolators one after another over equal parts of the input range. Each part runs the
 * whole output range, 0 to 1, or 1 to 0 when that part is reversed. With three parts, input 0 to
 * 1/3 runs the first, 1/3 to 2/3 the second and 2/3 to 1 the third. The last part always runs
 * forward, so the combined curve ends at 1 like any interpolator. Example: DECELERATE, false,
 * DECELERATE, true, DECELERATE rises, falls back and rises again, a pulse ending on the end value.
 */
public class CombinedInterpolator implements Interpolator {

    protected final Interpolator[] mInterpolators;
    protected final boolean[] mReversed;

    public CombinedInterpolator(Interpolator first, boolean firstReversed, Interpolator second,
            boolean secondReversed, Interpolator third) {
        mInterpolators = new Interpolator[] {first, second, third};
        mReversed = new boolean[] {firstReversed, secondReversed, false};
    }

    @Override
    public float getInterpolation(float input) {
        final int parts = mInterpolators.length;
        float scaled = input * parts;
        int index = (int) scaled;
        if (index < 0) {
            index = 0;
        } else if (index >= parts) {
            index = parts - 1;
        }
        // Example: input 0.5 of three parts is halfway through the second part.
        float value = mInterpolators[index].getInterpolation(scaled - index);
        return mReversed[index] ? 1f - value : value;
    }
}
