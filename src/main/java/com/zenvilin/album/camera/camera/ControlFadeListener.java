/*
 * Animator end listener that finishes a fade of the camera UI fragment's panel controls by writing
 * directly into the fragment's fields.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ControlFadeListener extends AnimatorListenerAdapter {
    final CameraUIFragment fragment;
    final boolean visible;

    ControlFadeListener(CameraUIFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The sub panel is removed from layout only when hiding. When showing, it keeps whatever
        // state the animation left.
        if (!visible && fragment.subPanel != null)
            fragment.subPanel.setVisibility(View.GONE);
        if (fragment.firstPanelButton != null)
            fragment.firstPanelButton.setEnabled(visible);
        if (fragment.secondPanelButton != null)
            fragment.secondPanelButton.setEnabled(visible);
        // Cleared last, after the sub panel and both buttons have been updated.
        fragment.animating = false;
    }
}
