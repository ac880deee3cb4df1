package com.zenvilin.album.camera.util;

/**
 * The two crop-window edges a handle moves: the primary follows the touch, the secondary follows
 * the primary.
 */
class EdgePair {
    /**
     * HandleHelper.getActiveEdges reassigns both in place; either may be null.
     */
    Edge primary;
    Edge secondary;

    EdgePair(Edge primary, Edge secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
