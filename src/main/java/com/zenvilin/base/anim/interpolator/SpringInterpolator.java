package com.zenvilin.base.anim.interpolator;

import android.view.animation.Interpolator;

/** A damped spring: overshoots the end value and settles on it. */
public class SpringInterpolator implements Interpolator {

    private final float factor;

    public SpringInterpolator() {
        this(0.4f);
    }

    /** @param factor the length of one swing, as a share of the animation */
    public SpringInterpolator(float factor) {
        this.factor = factor;
    }

    @Override
    public float getInterpolation(float input) {
        // Gives 0 at input 0, since sin(-π/2) = -1, and about 1 at input 1, because the swing
        // decays as 2^(-10 × input).
        return (float) (Math.pow(2, -10 * input) * Math.sin((input - factor / 4) * (2 * Math.PI) / factor) + 1);
    }
}
