/*
 * Immutable event carrying one int index that is fixed at construction.
 */
package com.zenvilin.album.camera.camera;

public class GridChangedEvent {
    private final int index;

    public GridChangedEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
