/*
 * Keeps a CameraActivity in a public final field and implements RxJava's Consumer, so it can be
 * passed to a subscription.
 */
package com.zenvilin.album.camera.camera;

import io.reactivex.functions.Consumer;

public final class ActivityConsumer implements Consumer<Object> {
    public ActivityConsumer(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object o) {
        final CameraActivity activity = this.activity;
    }

    public final CameraActivity activity;
}
