/*
 * Holds one collage layout: cell rectangles, the collage's width-to-height ratio and a column
 * count. The shared EMPTY instance means "no layout".
 */
package com.zenvilin.album.camera.folder;

import android.graphics.RectF;

import java.util.ArrayList;

public class CollageLayout {
    public ArrayList<RectF> rects;
    public float ratio;
    public int columns;

    /**
     * True only for the EMPTY instance itself, since it compares by identity.
     */
    public boolean isEmpty() {
        return this == EMPTY;
    }

    public static CollageLayout EMPTY = new CollageLayout(-1, -1, -1, -1, null);

    public CollageLayout(int padding, int columns, float ratio, int height, ArrayList<RectF> rects) {
        this.columns = columns;
        this.ratio = ratio;
        this.rects = rects;
    }

    public CollageLayout() {

    }
}
