package com.zenvilin.album.camera.camera;

import com.zenvilin.album.camera.folder.CollageLayout;

/**
 * Pairs a PictureRatio with a CollageLayout, both fixed at construction; the package-private
 * constructor limits creation to this package.
 */
public class RatioSelection {
    private PictureRatio ratio;

    private CollageLayout collage;

    RatioSelection(PictureRatio ratio, CollageLayout collage) {
        this.ratio = ratio;
        this.collage = collage;
    }

    public CollageLayout getCollage() {
        return collage;
    }

    public PictureRatio getRatio() {
        return ratio;
    }
}
