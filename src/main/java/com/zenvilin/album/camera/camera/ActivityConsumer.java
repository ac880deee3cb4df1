package com.zenvilin.album.camera.camera;

import f.a.u.d;

/**
 * The accept method reads the activity but does nothing with it.
 */
public final class ActivityConsumer implements d {
    public ActivityConsumer(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object o) {
        final CameraActivity activity = this.activity;
    }

    public final CameraActivity activity;
}
