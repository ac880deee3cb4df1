/*
 * Immutable holder of one boolean flag, read back through getEnabled.
 */
package com.zenvilin.album.camera.camera;

public class FlagState {
    private final boolean enabled;

    public FlagState(int index, boolean b) {
        this.enabled = b;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
