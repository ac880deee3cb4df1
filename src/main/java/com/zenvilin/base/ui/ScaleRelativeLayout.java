/*
 * Shrinks the layout to PressScale's pressed scale while it is pressed, and animates it back to
 * full size on release.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shrinks a little while pressed.
 */
public class ScaleRelativeLayout extends RelativeLayout {

    public ScaleRelativeLayout(Context context) {
        super(context);
    }

    public ScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The check runs before super.setPressed, while isPressed() still holds the old state, so
        // only a real change animates.
        if (pressed != isPressed()) {
            PressScale.setPressed(this, pressed);
        }
        super.setPressed(pressed);
    }
}
