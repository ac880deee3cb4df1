package com.zenvilin.album.camera.camera;

import android.graphics.Bitmap;

/**
 * Model class to provide bitmap.
 */
public class BitmapHolder {
    private final Bitmap bitmap;

    /**
     * The bitmap is stored as given and not exposed by any getter.
     */
    public BitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
