/*
 * Shrinks the image to PressScale's pressed scale while it is pressed, and animates it back to
 * full size on release.
 */
package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A ImageView that shrinks a little while pressed.
 */
public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Comparing with isPressed() before super updates it means only a real change of state
        // starts the scale animation.
        if (pressed != isPressed()) {
            PressScale.setPressed(this, pressed);
        }
        super.setPressed(pressed);
    }
}
