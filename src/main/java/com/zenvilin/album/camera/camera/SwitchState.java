/*
 * Holds a single boolean state, fixed at construction, with no setter.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide state.
 */
public class SwitchState {
    private final boolean enabled;

    public SwitchState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
