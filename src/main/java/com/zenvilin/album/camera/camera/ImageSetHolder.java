/*
 * Immutable wrapper around one ImageSet reference; the set's own public fields stay mutable.
 */
package com.zenvilin.album.camera.camera;

public class ImageSetHolder {
    private final ImageSet imageSet;

    public ImageSetHolder(ImageSet imageSet) {
        this.imageSet = imageSet;
    }

    public ImageSet getImageSet() {
        return this.imageSet;
    }

}
