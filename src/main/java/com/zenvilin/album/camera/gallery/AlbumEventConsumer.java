package com.zenvilin.album.camera.gallery;

import f.a.u.d;

/**
 * Holds the activity; received events are discarded.
 */
public final class AlbumEventConsumer implements d {
    public final ActivityAlbum activity;

    public AlbumEventConsumer(ActivityAlbum activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object object) {
    }
}
