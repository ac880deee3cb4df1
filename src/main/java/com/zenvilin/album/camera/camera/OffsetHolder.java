/*
 * Holds a single integer offset, fixed at construction and read through getOffset.
 */
package com.zenvilin.album.camera.camera;

/**
 * Model class to provide offset.
 */
public class OffsetHolder {
    private final int offset;

    public OffsetHolder(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }
}
