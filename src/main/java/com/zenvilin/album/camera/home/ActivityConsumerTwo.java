/*
 * RxJava Consumer that keeps the HomeActivity passed to its constructor in a final field; accept
 * takes any emitted object.
 */
package com.zenvilin.album.camera.home;

import io.reactivex.functions.Consumer;

public final class ActivityConsumerTwo implements Consumer {

    public final HomeActivity activity;

    public ActivityConsumerTwo(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
        HomeActivity homeActivity = this.activity;
    }
}
