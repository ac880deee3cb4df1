package com.zenvilin.album.camera.camera.foldable;

import com.zenvilin.album.camera.save.MediaLoader;

/**
 * Maps MediaFilter ordinals to 1 for IMAGES and 2 for VIDEOS; every other type stays 0.
 */
public final class MediaTypeSwitchMap {
    // Maps each media type to its switch case index
    public static final int[] $SwitchMap$com$natural$album$camera$media$MediaLoader$MediaType = new int[MediaLoader.MediaFilter.values().length];

    static {
        $SwitchMap$com$natural$album$camera$media$MediaLoader$MediaType[MediaLoader.MediaFilter.IMAGES.ordinal()] = 1;
        $SwitchMap$com$natural$album$camera$media$MediaLoader$MediaType[MediaLoader.MediaFilter.VIDEOS.ordinal()] = 2;
    }
}
