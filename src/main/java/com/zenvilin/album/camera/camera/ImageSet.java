/*
 * Groups an original, an edited and a thumbnail Bitmap with display flags; every field is public
 * and mutable.
 */
package com.zenvilin.album.camera.camera;

import android.graphics.Bitmap;

public class ImageSet {
    public Bitmap original;
    public Bitmap edited;
    public Bitmap thumbnail;

    /**
     * A new set starts enabled and unflipped; setFlags replaces both flip flags at once.
     */
    public boolean enabled = true;
    public boolean flipHorizontal = false;
    public boolean flipVertical = false;

    public ImageSet(Bitmap original, Bitmap edited, Bitmap thumbnail) {
        this.original = original;
        this.edited = edited;
        this.thumbnail = thumbnail;
    }

    public void setFlags(boolean horizontal, boolean vertical) {
        flipHorizontal = horizontal;
        flipVertical = vertical;
    }

}
