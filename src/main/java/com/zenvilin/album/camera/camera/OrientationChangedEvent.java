package com.zenvilin.album.camera.camera;

/**
 * The first constructor argument is ignored; only previousOrientation is kept.
 */
public class OrientationChangedEvent {
    private final int previousOrientation;

    /**
     * Argument order matters: getPreviousOrientation returns the second value, never the first.
     */
    public OrientationChangedEvent(int i, int previousOrientation) {
        this.previousOrientation = previousOrientation;
    }

    public int getPreviousOrientation() {
        return this.previousOrientation;
    }
}
