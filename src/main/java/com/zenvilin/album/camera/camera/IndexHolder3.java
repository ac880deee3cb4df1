package com.zenvilin.album.camera.camera;

/**
 * Immutable wrapper around a single int index.
 */
public class IndexHolder3 {
    private int index;

    public IndexHolder3(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
