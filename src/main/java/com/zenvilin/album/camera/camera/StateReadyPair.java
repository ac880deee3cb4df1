/*
 * Pairs a CaptureMode with a ready flag; both are final, and the package-private constructor
 * limits creation to this package.
 */
package com.zenvilin.album.camera.camera;

public class StateReadyPair {
    private final CaptureMode state;
    private final boolean ready;

    StateReadyPair(CaptureMode mode, boolean ready) {
        this.state = mode;
        this.ready = ready;
    }

    public CaptureMode getState() {
        return this.state;
    }

    public boolean isReady() {
        return this.ready;
    }
}
