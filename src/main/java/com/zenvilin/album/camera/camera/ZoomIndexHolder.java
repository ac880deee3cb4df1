package com.zenvilin.album.camera.camera;

/**
 * The first constructor argument is ignored; only zoomIndex is kept.
 */
public class ZoomIndexHolder {
    private final int zoomIndex;

    public ZoomIndexHolder(int i, int zoomIndex) {
        this.zoomIndex = zoomIndex;
    }

    public int getZoomIndex() {
        return this.zoomIndex;
    }
}
