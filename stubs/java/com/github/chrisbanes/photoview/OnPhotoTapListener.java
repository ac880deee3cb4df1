package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stands for PhotoView 2.x's tap callback (com.github.chrisbanes:PhotoView, served by no registry
 * this build reads). x and y are the tap's place on the photo, from 0 to 1.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
