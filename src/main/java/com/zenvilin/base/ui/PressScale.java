package com.zenvilin.base.ui;

import android.view.View;

/**
 * The press feedback of the Scale* views: a pressed view shrinks a little and springs back when
 * released.
 */
final class PressScale {

    static final float PRESSED_SCALE = 0.92f;
    private static final long DURATION_MS = 100;

    private PressScale() {
    }

    static void setPressed(View view, boolean pressed) {
        float scale = pressed ? PRESSED_SCALE : 1f;
        // Each call replaces the running scale animation, so a quick press and release move
        // smoothly from the current scale.
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS);
    }
}
