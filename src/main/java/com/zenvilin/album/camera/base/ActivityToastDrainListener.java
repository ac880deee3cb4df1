/*
 * Animator listener that, when a toast animation ends, clears the activity's toast-showing flag
 * and subscribes to the next queued entry if there is one, so queued toasts play one after
 * another.
 */
package com.zenvilin.album.camera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Plays the next queued toast of the activity once the current one ends.
 */
class ActivityToastDrainListener extends AnimatorListenerAdapter {
    final NaturalActivity activity;

    ActivityToastDrainListener(NaturalActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.toastVisible = false;
        if(activity.pendingToasts != null && !activity.pendingToasts.isEmpty()) {
            activity.pendingToasts.poll().subscribe();
        }
    }
}
