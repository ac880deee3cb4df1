/*
 * Value carrying a flash mode together with separate visible and enabled flags, all fixed at
 * construction.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide flash mode.
 */
public class ModeHolder {
    private final FlashMode target;
    private final boolean enabled;
    private final boolean visible;

    /**
     * The argument order is visible then enabled, which is the reverse of the field declarations,
     * so check the order at call sites.
     */
    public ModeHolder(FlashMode target, boolean visible, boolean enabled) {
        this.visible = visible;
        this.target = target;
        this.enabled = enabled;
    }

    public FlashMode getTarget() {
        return target;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getVisible() {
        return visible;
    }
}
