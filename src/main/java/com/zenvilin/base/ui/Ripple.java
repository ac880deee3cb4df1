package com.zenvilin.base.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

/**
 * The ripple that the Ripple* views show when tapped, and the tap they then hand on to their
 * {@link RippleClickListener}.
 */
final class Ripple {

    static final int DEFAULT_COLOR = 0x40000000;

    private Ripple() {
    }

    static void setColor(View view, int color) {
        // The white mask keeps the ripple within the view's bounds. Null content leaves the view's
        // own background as it is.
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE)));
    }

    /**
     * Hands the tap on to the listener; when delayed, once the ripple has started (on the next turn
     * of the main loop). False without a listener.
     */
    static boolean click(final View view, final RippleClickListener listener, boolean delayed) {
        if (listener == null) {
            return false;
        }
        if (delayed) {
            // Posted so that the ripple starts before the listener's work runs.
            view.post(() -> listener.onClickRipple(view));
        } else {
            listener.onClickRipple(view);
        }
        return true;
    }
}
