/*
 * When an ad closes, grants the activity a one-day reward and then calls AdManager.show with its
 * fragment manager; load events are ignored.
 */
package com.zenvilin.album.camera.base;

import com.zenvilin.album.camera.event.AdManager;

class AdClosedListener {

    private final NaturalActivity activity;

    AdClosedListener(NaturalActivity activity) {
        this.activity = activity;
    }

    public void onAdClosed() {
        activity.grantOneDayReward();
        AdManager.show(activity.getSupportFragmentManager(), activity);
    }

    public void onAdLoaded() {
    }
}
