package com.zenvilin.album.camera.util;

import android.graphics.Rect;

/**
 * A crop-window handle: moving it moves its edges (none for the centre handle).
 */
abstract class HandleHelper {
    private final Edge horizontalEdge;
    private final Edge verticalEdge;
    /**
     * One pair is reused. Each getActiveEdges call overwrites it, so a result is only valid until
     * the next call.
     */
    private final EdgePair activeEdges;

    HandleHelper(Edge horizontalEdge, Edge verticalEdge) {
        this.horizontalEdge = horizontalEdge;
        this.verticalEdge = verticalEdge;
        this.activeEdges = new EdgePair(horizontalEdge, verticalEdge);
    }

    /**
     * Free-ratio move: each edge of the handle follows the touch.
     */
    void updateCropWindow(float x, float y, Rect imageRect, float snapMargin) {
        if (horizontalEdge != null) {
            // A ratio of 1 makes the minimum size a plain 40 px in both directions.
            horizontalEdge.adjustCoordinate(x, y, imageRect, snapMargin, 1);
        }
        if (verticalEdge != null) {
            verticalEdge.adjustCoordinate(x, y, imageRect, snapMargin, 1);
        }
    }

    abstract void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapMargin);

    /**
     * With a fixed ratio the edge along which the touch stretches the window more leads: the
     * vertical edge when the touch would make the window wider than the target ratio.
     */
    EdgePair getActiveEdges(float x, float y, float targetAspectRatio) {
        // Edges this handle does not move keep their current coordinate.
        final float left = verticalEdge == Edge.LEFT ? x : Edge.LEFT.getCoordinate();
        final float top = horizontalEdge == Edge.TOP ? y : Edge.TOP.getCoordinate();
        final float right = verticalEdge == Edge.RIGHT ? x : Edge.RIGHT.getCoordinate();
        final float bottom = horizontalEdge == Edge.BOTTOM ? y : Edge.BOTTOM.getCoordinate();
        // E.g. target 1 and a touch giving 300×200: 1.5 > 1, so the vertical edge follows the
        // touch and the horizontal one is fitted to it.
        if ((right - left) / (bottom - top) > targetAspectRatio) {
            activeEdges.primary = verticalEdge;
            activeEdges.secondary = horizontalEdge;
        } else {
            activeEdges.primary = horizontalEdge;
            activeEdges.secondary = verticalEdge;
        }
        return activeEdges;
    }
}
