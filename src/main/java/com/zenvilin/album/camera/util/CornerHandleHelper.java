package com.zenvilin.album.camera.util;

import android.graphics.Rect;

/**
 * Handle at a corner, resizing two edges together.
 */
class CornerHandleHelper extends HandleHelper {

    CornerHandleHelper(Edge horizontalEdge, Edge verticalEdge) {
        super(horizontalEdge, verticalEdge);
    }

    @Override
    void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapMargin) {

        // Get the active edges.
        EdgePair activeEdges = getActiveEdges(x, y, targetAspectRatio);
        Edge primaryEdge = activeEdges.primary;
        Edge secondaryEdge = activeEdges.secondary;

        // Adjust the crop window.
        primaryEdge.adjustCoordinate(x, y, imageRect, snapMargin, targetAspectRatio);
        // The secondary edge follows the primary to keep the target aspect ratio.
        secondaryEdge.adjustCoordinate(targetAspectRatio);

        // Check the crop window to ensure it is within the image
        // (at this point only the secondary edge can be outside the image).
        if (secondaryEdge.isOutsideMargin(imageRect, snapMargin)) {
            secondaryEdge.snapToRect(imageRect);

            // After securing the secondary axis we need to recalculate the first axis
            // (since the ration window must stay accurate!)
            primaryEdge.adjustCoordinate(targetAspectRatio);
        }
    }
}
