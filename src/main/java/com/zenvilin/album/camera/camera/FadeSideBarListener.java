/*
 * Finishes a fade run by FadeSideBarTask: after a hide animation ends it sets the cykik guide text
 * and icon to GONE so they no longer take layout space; after a show both stay visible.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

class FadeSideBarListener extends AnimatorListenerAdapter {
    final FadeSideBarTask task;

    FadeSideBarListener(FadeSideBarTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (!task.show){
            if(task.fragment.cykikGuideText != null) {
                task.fragment.cykikGuideText.setVisibility(TextView.GONE);
            }
            if(task.fragment.cykikIcon != null) {
                task.fragment.cykikIcon.setVisibility(TextView.GONE);
            }
        }
    }
}
