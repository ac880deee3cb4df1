package com.zenvilin.album.camera.save;

import android.provider.MediaStore;

/**
 * Column names of the album cursor that MediaSource.loadAlbums builds and MediaLoader.loadFolders
 * reads: the MediaStore bucket columns, plus the number of items in each album.
 */
public final class AlbumLoader {
    public static final String COLUMN_ALBUM_ID = MediaStore.MediaColumns.BUCKET_ID;
    public static final String COLUMN_ALBUM_NAME = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME;
    /**
     * Not a MediaStore column, so the album cursor has to supply this value itself.
     */
    public static final String COLUMN_COUNT = "count";

    private AlbumLoader() {
    }
}
