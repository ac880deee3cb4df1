/*
 * Value pairing a SequencePosition with a count, both fixed at construction.
 */
package com.zenvilin.album.camera.camera;

public class CountedTarget {
    private final SequencePosition target;
    private final int count;

    public CountedTarget(SequencePosition target, int total, int count) {
        this.target = target;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public SequencePosition getTarget() {
        return target;
    }
}
