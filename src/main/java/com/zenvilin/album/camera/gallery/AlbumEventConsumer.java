/*
 * Keeps an ActivityAlbum reference as an RxJava Consumer whose accept ignores every emitted value.
 */
package com.zenvilin.album.camera.gallery;

import io.reactivex.functions.Consumer;

public final class AlbumEventConsumer implements Consumer {
    public final ActivityAlbum activity;

    public AlbumEventConsumer(ActivityAlbum activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
    }
}
