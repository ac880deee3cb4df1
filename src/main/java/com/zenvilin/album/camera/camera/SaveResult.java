package com.zenvilin.album.camera.camera;

import android.net.Uri;

/**
 * The second constructor leaves originalUri null; pending marks a save written in place to a path
 * the caller supplied.
 */
public class SaveResult {
    private Uri uri;
    private boolean pending = false;
    private Uri originalUri;

    public SaveResult(Uri uri, Uri originalUri) {
        this.uri = uri;
        this.originalUri = originalUri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isPending() {
        return pending;
    }

    public SaveResult(Uri uri, boolean pending) {
        this.uri = uri;
        this.pending = pending;
    }
}
