package com.zenvilin.album.camera.camera;

/**
 * Model class to provide state flag.
 */
public class StateFlag {
    /**
     * Never assigned in this class, so getEnabled always returns false.
     */
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }
}
