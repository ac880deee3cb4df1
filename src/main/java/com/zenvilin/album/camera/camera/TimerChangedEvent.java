/*
 * Holds a single integer index, fixed at construction and read through getIndex.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide index.
 */
public class TimerChangedEvent {
    private final int index;

    public TimerChangedEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
