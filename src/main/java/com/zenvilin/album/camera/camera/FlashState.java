/*
 * Immutable pairing of a FlashMode with a flag saying whether it is supported, both set once in
 * the constructor.
 */
package com.zenvilin.album.camera.camera;

public class FlashState {
    private final FlashMode flashMode;
    private final boolean supported;

    public FlashState(FlashMode flashMode, boolean supported) {
        this.flashMode = flashMode;
        this.supported = supported;
    }

    public FlashMode getFlashMode() {
        return this.flashMode;
    }

    public boolean isSupported() {
        return this.supported;
    }
}
