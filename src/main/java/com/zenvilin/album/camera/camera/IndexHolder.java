package com.zenvilin.album.camera.camera;

/**
 * Model class to provide index.
 */
public class IndexHolder {
    private final int index;

    /**
     * Stores the index as given, with no range check.
     */
    public IndexHolder(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
