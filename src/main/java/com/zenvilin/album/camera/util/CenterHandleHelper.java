/*
 * Moves the crop window as a whole so its center follows the touch point, reading and writing the
 * shared Edge coordinates. If an edge then lies outside the image by more than the snap margin,
 * the window is pulled back.
 */
package com.zenvilin.album.camera.util;

import android.graphics.Rect;

class CenterHandleHelper extends HandleHelper {

    /**
     * Passes no edges to the base class, because this handle moves all four edges.
     */
    CenterHandleHelper() {
        super(null, null);
    }

    @Override
    void updateCropWindow(float x, float y, Rect imageRect, float snapMargin) {

        // Adjust the crop window.

        final float left = Edge.LEFT.getCoordinate();
        final float top = Edge.TOP.getCoordinate();
        final float right = Edge.RIGHT.getCoordinate();
        final float bottom = Edge.BOTTOM.getCoordinate();

        // Move the window so that its center follows the touch point.
        final float currentCenterX = (left + right) / 2;
        final float currentCenterY = (top + bottom) / 2;
        // Each opposite pair is offset by the same amount, so the size is unchanged. Example: left
        // 100 and right 300 (center 200) with x 250 become 150 and 350.
        final float change_x = (x - currentCenterX);
        final float change_y = (y - currentCenterY);
        Edge.LEFT.offset(change_x);
        Edge.TOP.offset(change_y);
        Edge.RIGHT.offset(change_x);
        Edge.BOTTOM.offset(change_y);

        // Checks if the window stays within the image.
        if (Edge.LEFT.isOutsideMargin(imageRect, snapMargin)) {
            // The value returned by snapToRect is also applied to the opposite edge. The else-if
            // allows at most one horizontal and one vertical correction.
            float offset = Edge.LEFT.snapToRect(imageRect);
            Edge.RIGHT.offset(offset);
        } else if (Edge.RIGHT.isOutsideMargin(imageRect, snapMargin)) {
            float offset = Edge.RIGHT.snapToRect(imageRect);
            Edge.LEFT.offset(offset);
        }
        if (Edge.TOP.isOutsideMargin(imageRect, snapMargin)) {
            float offset = Edge.TOP.snapToRect(imageRect);
            Edge.BOTTOM.offset(offset);
        } else if (Edge.BOTTOM.isOutsideMargin(imageRect, snapMargin)) {
            float offset = Edge.BOTTOM.snapToRect(imageRect);
            Edge.TOP.offset(offset);
        }
    }

    /**
     * Ignores the aspect ratio, because moving the window never changes its proportions.
     */
    @Override
    void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapMargin) {
        updateCropWindow(x, y, imageRect, snapMargin);
    }
}
