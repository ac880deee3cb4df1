package com.zenvilin.album.camera.home;

import f.a.u.d;

/**
 * Holds an activity reference that accept never uses.
 */
public final class ActivityConsumerThree implements d {

    public final HomeActivity activity;

    public ActivityConsumerThree(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object obj) {
    }
}
