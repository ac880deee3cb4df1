package com.zenvilin.album.camera.util;

import android.graphics.Rect;

/**
 * The four edges of the crop window, each holding its coordinate (x for LEFT/RIGHT, y for
 * TOP/BOTTOM).
 */
enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /** The window never gets narrower or shorter than this. */
    static final int MIN_CROP_LENGTH_PX = 40;

    /**
     * Enum constants are single instances, so every crop window in the process shares these four
     * coordinates.
     */
    private float coordinate;

    void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    float getCoordinate() {
        return coordinate;
    }

    void offset(float distance) {
        coordinate += distance;
    }

    /**
     * Moves the edge to the touch point, snapping to the image within snapMargin and keeping the
     * minimum window size against the opposite edge.
     */
    void adjustCoordinate(float x, float y, Rect imageRect, float snapMargin, float aspectRatio) {
        switch (this) {
            case LEFT:
                // The edge snaps to the image's left within snapMargin. Otherwise it stays at
                // least 40 px, or 40*ratio when larger, short of RIGHT. E.g. RIGHT=300, ratio 2
                // gives LEFT at most 220.
                coordinate = x - imageRect.left < snapMargin ? imageRect.left
                        : Math.min(x, Math.min(RIGHT.coordinate - MIN_CROP_LENGTH_PX,
                        RIGHT.coordinate - MIN_CROP_LENGTH_PX * aspectRatio));
                break;
            case TOP:
                // The height gap is 40/ratio when larger than 40; ratio 0.5 gives 80.
                coordinate = y - imageRect.top < snapMargin ? imageRect.top
                        : Math.min(y, Math.min(BOTTOM.coordinate - MIN_CROP_LENGTH_PX,
                        BOTTOM.coordinate - MIN_CROP_LENGTH_PX / aspectRatio));
                break;
            case RIGHT:
                coordinate = imageRect.right - x < snapMargin ? imageRect.right
                        : Math.max(x, Math.max(LEFT.coordinate + MIN_CROP_LENGTH_PX,
                        LEFT.coordinate + MIN_CROP_LENGTH_PX * aspectRatio));
                break;
            case BOTTOM:
                coordinate = imageRect.bottom - y < snapMargin ? imageRect.bottom
                        : Math.max(y, Math.max(TOP.coordinate + MIN_CROP_LENGTH_PX,
                        TOP.coordinate + MIN_CROP_LENGTH_PX / aspectRatio));
                break;
        }
    }

    /**
     * Places the edge so the window has the given width/height ratio, the other three edges fixed.
     */
    void adjustCoordinate(float aspectRatio) {
        final float left = LEFT.coordinate, top = TOP.coordinate;
        final float right = RIGHT.coordinate, bottom = BOTTOM.coordinate;
        switch (this) {
            case LEFT:
                // Width is the height times the ratio. E.g. top 0, bottom 100, ratio 1.5, right
                // 400 gives left 250.
                coordinate = right - aspectRatio * (bottom - top);
                break;
            case TOP:
                coordinate = bottom - (right - left) / aspectRatio;
                break;
            case RIGHT:
                coordinate = left + aspectRatio * (bottom - top);
                break;
            case BOTTOM:
                coordinate = top + (right - left) / aspectRatio;
                break;
        }
    }

    /**
     * True when the edge is within margin of the rect's matching side, or beyond it.
     */
    boolean isOutsideMargin(Rect rect, float margin) {
        switch (this) {
            case LEFT:
                return coordinate - rect.left < margin;
            case TOP:
                return coordinate - rect.top < margin;
            case RIGHT:
                return rect.right - coordinate < margin;
            default:
                return rect.bottom - coordinate < margin;
        }
    }

    /**
     * Moves the edge onto the image's edge and returns how far it moved.
     */
    float snapToRect(Rect imageRect) {
        final float old = coordinate;
        switch (this) {
            case LEFT:
                coordinate = imageRect.left;
                break;
            case TOP:
                coordinate = imageRect.top;
                break;
            case RIGHT:
                coordinate = imageRect.right;
                break;
            case BOTTOM:
                coordinate = imageRect.bottom;
                break;
        }
        // Positive when the edge moved right or down.
        return coordinate - old;
    }
}
