package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A ImageView that shows a ripple when tapped and hands the tap on to its {@link RippleClickListener}.
 */
public class RippleImageView extends ImageView {

    private RippleClickListener rippleListener;
    private boolean delayClick = true;
    private boolean longClick;

    public RippleImageView(Context context) {
        this(context, null);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRippleColor(Ripple.DEFAULT_COLOR);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleListener = listener;
        setClickable(listener != null || hasOnClickListeners());
        // A long press also goes to the ripple listener, but only while one is set.
        setLongClickable(listener != null);
    }

    /** Whether the tap last handed on to the listener was a long press. */
    public boolean isLongClick() {
        return longClick;
    }

    public void setRippleColor(int color) {
        Ripple.setColor(this, color);
    }

    /** Whether the listener hears of a tap only once the ripple has started (the default). */
    public void setRippleDelayClick(boolean delayClick) {
        this.delayClick = delayClick;
    }

    @Override
    public boolean performClick() {
        // Cleared before the listener hears of a plain tap, so isLongClick tells the two apart.
        longClick = false;
        boolean handled = super.performClick();
        return Ripple.click(this, rippleListener, delayClick) || handled;
    }

    @Override
    public boolean performLongClick() {
        longClick = true;
        boolean handled = super.performLongClick();
        // Never delayed, so the listener hears of the long press at once, while longClick is still
        // true.
        return Ripple.click(this, rippleListener, false) || handled;
    }
}
