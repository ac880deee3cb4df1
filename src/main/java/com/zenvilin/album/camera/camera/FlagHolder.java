package com.zenvilin.album.camera.camera;

/**
 * Model class to provide flag.
 */
public class FlagHolder {
    private final boolean enabled;

    /**
     * @param on on/off
     */
    public FlagHolder(boolean on) {
        this.enabled = on;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
