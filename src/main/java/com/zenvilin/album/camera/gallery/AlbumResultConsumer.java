package com.zenvilin.album.camera.gallery;

import io.reactivex.functions.Consumer;

/**
 * The consumer keeps the activity, but accept ignores every value.
 */
public final class AlbumResultConsumer implements Consumer {
    public final ActivityAlbum activity;

    public AlbumResultConsumer(ActivityAlbum activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
    }
}
