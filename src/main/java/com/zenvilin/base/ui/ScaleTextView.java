/*
 * Shrinks the text view to PressScale's pressed scale while it is pressed, and animates it back to
 * full size on release.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shrinks a little while pressed.
 */
public class ScaleTextView extends TextView {

    public ScaleTextView(Context context) {
        super(context);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A repeated call with an unchanged state starts no new animation, but it is still passed
        // on to super.
        if (pressed != isPressed()) {
            PressScale.setPressed(this, pressed);
        }
        super.setPressed(pressed);
    }
}
