/*
 * RxJava observer for an image deletion. A completed delete posts DeleteCompleteEvent on the
 * default EventBus. Errors are only logged, so listeners are told only about deletions that
 * succeed.
 */
package com.zenvilin.album.camera.camera;

import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.AppLog.Logger;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;


/**
 * Observer for delete picture.
 */
class DeleteImageSubscriber implements CompletableObserver {
    final CameraActivity activity;

    DeleteImageSubscriber(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        Logger.debug("deleteImage onSubscribe");
    }

    @Override
    public void onError(Throwable e) {
        Logger.debug("deleteImage onError : " + e.toString());
    }

    @Override
    public void onComplete() {
        Logger.debug("deleteImage onComplete");
        EventBus.getDefault().post(new DeleteCompleteEvent());
    }
}
