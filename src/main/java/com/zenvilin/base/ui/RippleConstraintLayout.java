package com.zenvilin.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that shows a ripple when tapped and hands the tap on to its {@link RippleClickListener}.
 */
public class RippleConstraintLayout extends ConstraintLayout {

    private RippleClickListener rippleListener;
    private boolean delayClick = true;

    public RippleConstraintLayout(Context context) {
        this(context, null);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRippleColor(Ripple.DEFAULT_COLOR);
    }

    public void setOnClickRippleListener(RippleClickListener listener) {
        rippleListener = listener;
        // Stays clickable while it has any listener, so a tap reaches performClick.
        setClickable(listener != null || hasOnClickListeners());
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
        boolean handled = super.performClick();
        // Both listeners run, the plain one first. Returns true if either handled the tap.
        return Ripple.click(this, rippleListener, delayClick) || handled;
    }
}
