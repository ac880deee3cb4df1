/*
 * Immutable wrapper around one boolean, fixed by the constructor and read through getEnabled.
 */
package com.zenvilin.album.camera.camera;

public class BooleanState {
    private final boolean enabled;

    public BooleanState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
