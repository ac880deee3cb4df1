package com.zenvilin.album.camera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Plays the next queued toast of the fragment once the current one ends.
 */
class FragmentToastDrainListener extends AnimatorListenerAdapter {
    final NaturalFragment fragment;

    FragmentToastDrainListener(NaturalFragment fragment) {
        super();

        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Cleared first so the next toast sets it again when it begins.
        fragment.isToast = false;
        if(fragment.toastQueue != null && !fragment.toastQueue.isEmpty()) {
            // Starts just one queued toast; its own animation end will pull the next.
            fragment.toastQueue.poll().subscribe();
        }
    }

}
