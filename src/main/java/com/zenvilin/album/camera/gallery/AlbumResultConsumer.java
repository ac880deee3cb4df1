package com.zenvilin.album.camera.gallery;

import f.a.u.d;

/**
 * The consumer keeps the activity, but accept ignores every value.
 */
public final class AlbumResultConsumer implements d {
    public final ActivityAlbum activity;

    public AlbumResultConsumer(ActivityAlbum activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
    }
}
