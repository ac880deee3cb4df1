/*
 * Holds preview geometry: bounds as a RectF, a crop Rect, a clip Rect and a surface size Point,
 * all stored as given. Getters exist only for the surface size and the crop and clip rects.
 */
package com.zenvilin.album.camera.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public class PreviewLayout {
    private final Point surfaceSize;
    private final Rect cropRect;
    private final Rect clipRect;
    private final RectF previewBounds;

    public PreviewLayout(RectF previewBounds, Rect cropRect, Rect clipRect, Point surfaceSize, int width, int height) {
        this.previewBounds = previewBounds;
        this.cropRect = cropRect;
        this.clipRect = clipRect;
        this.surfaceSize = surfaceSize;
    }

    public Point getSurfaceSize() {
        return this.surfaceSize;
    }

    public Rect getCropRect() {
        return this.cropRect;
    }

    public Rect getClipRect() {
        return this.clipRect;
    }
}
