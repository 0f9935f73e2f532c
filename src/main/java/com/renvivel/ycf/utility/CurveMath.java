/*
 * Provides float helpers for two jobs: easing a value toward a target over time, and reading a
 * smooth curve from a sorted table of points. The methods share no state and keep nothing between
 * calls.
 */
package com.renvivel.ycf.utility;

public class CurveMath {
    /**
     * Moves currentValue by the fraction deltaTime/(deltaTime+remainingTime) of the gap to
     * targetValue. For example, delta 1, remaining 3, current 0 and target 8 give 0 + 1/4*8 = 2. A
     * zero deltaTime is checked first, so when both times are zero the result is currentValue.
     */
    public static float approach(float deltaTime, float remainingTime, float currentValue, float targetValue) {
        if (deltaTime == 0)
            return currentValue;

        if (remainingTime == 0)
            return targetValue;

        return currentValue + deltaTime / (deltaTime + remainingTime) * (targetValue - currentValue);
    }

    public static float approachWithOffset(float deltaTime, float remainingTime, float currentValue, float targetValue, float offsetTime) {
        // Shifts the time window by offsetTime: offsetTime-deltaTime becomes the step and
        // remainingTime-offsetTime the time left.
        return approach(offsetTime - deltaTime, remainingTime - offsetTime, currentValue, targetValue);
    }

    public static float interpolateTable(float[] values, float[] slopes, float[] tangents, int size, int value) {
        float result = 0;
        int s;
        // find the first entry above value
        for (s = 0; s < size && !(values[s] > value); ++s) {
        }
        // No entry lies above value, so the last table value holds; size must be at least 1 here.
        if (s == size) {
            result = slopes[size - 1];
        } else if (s == 0) {
            // below the first entry: result stays 0
        } else {
            // slope is the secant of the bracketing segment and interpolatedValue its position t,
            // from 0 at values[s-1] to 1 at values[s]; the int value is promoted to float.
            float slope = (slopes[s] - slopes[s - 1]) / (values[s] - values[s - 1]);
            float interpolatedValue = (value - values[s - 1]) / (values[s] - values[s - 1]);

            // Equal ends give a flat segment, which also keeps the blend below from dividing by a
            // zero secant.
            if (slopes[s] - slopes[s - 1] == 0) {
                result = slopes[s - 1];
            } else {
                final float aX3 = slope * interpolatedValue * interpolatedValue;
                final float aX2 = (1.0f - interpolatedValue) * interpolatedValue * tangents[s - 1];
                final float bX2 = (tangents[s] + tangents[s - 1] - 2.0f * slope) * interpolatedValue;
                final float bX1 = (1.0f - interpolatedValue);

                // Rational blend of t, the secant and both end tangents: t=0 gives ratio 0 and t=1
                // gives slope/slope=1, so the curve meets both points. With values {0,10}, slopes
                // {0,5}, tangents {0.5,0.5} and value 4: t=0.4, ratio=(0.08+0.12)/0.5=0.4, and the
                // result is 2, on the straight line.
                float ratio = (aX3 + aX2) / (slope + bX1 * bX2);

                result = slopes[s - 1] + (slopes[s] - slopes[s - 1]) * ratio;
            }
        }

        return result;
    }


    private static final int[] RATIO_TABLE = { 2000, 2105, 2222, 2353, 2500, 2667, 2857, 3078, 3333, 3636, 4000, 4444, 5000, 5714, 6667, 8000, 10000, 11111, 12500, 14286, 16667, 20000, 25000, 33333, 50000 };
    private static final int[] RATIO_TABLE_COPY = { 2000, 2105, 2222, 2353, 2500, 2667, 2857, 3078, 3333, 3636, 4000, 4444, 5000, 5714, 6667, 8000, 10000, 11111, 12500, 14286, 16667, 20000, 25000, 33333, 50000 };

    public static final int[] CLAMP_RANGE = { -100, 100 };
    public static final int[] DEFAULT_RANGE = { 2000, 50000 };


}
