package androidx.window;

import android.graphics.Rect;

/**
 * Stands for androidx.window 1.0.0-alpha01's DisplayFeature: a fold or hinge and where it lies
 * in the window.
 */
public final class DisplayFeature {

    private final Rect bounds;

    public DisplayFeature(Rect bounds) {
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return bounds;
    }
}
