package com.zenvilin.album.camera.camera;

/**
 * Immutable index value.
 */
public class IndexHolder2 {
    private final int index;

    public IndexHolder2(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
