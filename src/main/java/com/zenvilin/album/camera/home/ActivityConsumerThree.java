/*
 * RxJava Consumer built around a HomeActivity kept in a final field; accept takes any emitted
 * object.
 */
package com.zenvilin.album.camera.home;

import io.reactivex.functions.Consumer;

public final class ActivityConsumerThree implements Consumer {

    public final HomeActivity activity;

    public ActivityConsumerThree(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
    }
}
