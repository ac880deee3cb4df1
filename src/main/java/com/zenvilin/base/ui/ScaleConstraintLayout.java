/*
 * Shrinks the layout to PressScale's pressed scale while it is pressed, and animates it back to
 * full size on release.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that shrinks a little while pressed.
 */
public class ScaleConstraintLayout extends ConstraintLayout {

    public ScaleConstraintLayout(Context context) {
        super(context);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The animation starts only when the pressed state really changes, so repeated calls with
        // the same state restart nothing. Super still gets every call.
        if (pressed != isPressed()) {
            PressScale.setPressed(this, pressed);
        }
        super.setPressed(pressed);
    }
}
