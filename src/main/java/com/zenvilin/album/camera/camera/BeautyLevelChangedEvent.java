/*
 * Holds one int index, set at construction and read back through getIndex.
 */
package com.zenvilin.album.camera.camera;

public class BeautyLevelChangedEvent {
    private int index;

    public BeautyLevelChangedEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
