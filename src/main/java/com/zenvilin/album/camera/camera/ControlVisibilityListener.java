/*
 * Animator end listener that finishes showing or hiding the camera UI fragment's capture progress
 * views.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ControlVisibilityListener extends AnimatorListenerAdapter {
    final CameraUIFragment fragment;
    final boolean visible;

    ControlVisibilityListener(CameraUIFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Showing chains straight into the fragment's zoom animation. Hiding removes the progress
        // arc from layout, resets it to 0 so it starts empty next time, and hides the thumbnail.
        // Null checks cover views that are not bound.
        if (visible) {
            fragment.playZoomAnim();
        } else {
            if (fragment.progressArc != null) {
                fragment.progressArc.setVisibility(View.GONE);
                fragment.progressArc.setProgress(0);
            }
            if (fragment.thumbView != null)
                fragment.thumbView.setVisibility(View.GONE);
        }
    }
}
