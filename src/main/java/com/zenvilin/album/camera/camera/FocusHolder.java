package com.zenvilin.album.camera.camera;

/**
 * Whether the sticker panel opens (true) or closes (false).
 */
public class FocusHolder {
    private final boolean shown;

    public FocusHolder(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return shown;
    }
}
