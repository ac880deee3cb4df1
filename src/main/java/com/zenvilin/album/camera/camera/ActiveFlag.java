package com.zenvilin.album.camera.camera;

/**
 * Model class to provide active state.
 */
public class ActiveFlag {

    private final boolean enabled;

    /**
     * Immutable; the active state is fixed at construction.
     */
    public ActiveFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
