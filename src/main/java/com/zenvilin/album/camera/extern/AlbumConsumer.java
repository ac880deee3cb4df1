/*
 * An RxJava Consumer that holds an ActivityExternAlbum reference; accept copies that reference
 * into a local and does nothing further.
 */
package com.zenvilin.album.camera.extern;

import io.reactivex.functions.Consumer;

public final class AlbumConsumer implements Consumer {
    public final ActivityExternAlbum album;

    public AlbumConsumer(ActivityExternAlbum album) {
        this.album = album;
    }

    @Override
    public final void accept(Object object) {
        ActivityExternAlbum activity = this.album;
    }
}
