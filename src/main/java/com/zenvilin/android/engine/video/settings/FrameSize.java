/*
 * Holds a frame's pixel size in public fields that callers may set directly; swap exchanges them
 * and toString prints width, "x", height.
 */
package com.zenvilin.android.engine.video.settings;

/**
 * A mutable width and height in pixels.
 */
public class FrameSize {
    public int width;
    public int height;

    public FrameSize() {
    }

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Turns one orientation into the other, e.g. 1920x1080 becomes 1080x1920.
     */
    public void swap() {
        int w = width;
        width = height;
        height = w;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
