/*
 * Holds a single boolean state; its constructor is package-private, so only this package can
 * create one.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide state.
 */
public class ToggleState {
    private final boolean enabled;

    ToggleState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
