/*
 * Returns the square of the progress, so 0.5 of the time gives 0.25 of the change, and 1 stays 1.
 */
package interpolator;

import android.animation.TimeInterpolator;

/**
 * Eases in: a fade-out starts slowly and speeds up towards the end.
 */
public class FadeOutInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return input * input;
    }
}
