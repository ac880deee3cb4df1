/*
 * Immutable holder of one integer zoom value set at construction.
 */
package com.zenvilin.album.camera.camera;

public class ZoomLevel {
    private final int zoom;

    public ZoomLevel(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return this.zoom;
    }
}
