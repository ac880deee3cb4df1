package com.zenvilin.album.camera.camera;

/**
 * Model class to provide flag.
 */
public class CameraFacingEvent {
    private final boolean enabled;

    /**
     * @param on on/off
     */
    public CameraFacingEvent(boolean on) {
        // CameraUIFragment reads this as whether the front camera is in use.
        this.enabled = on;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
