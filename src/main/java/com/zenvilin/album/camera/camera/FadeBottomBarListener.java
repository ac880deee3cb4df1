/*
 * Finishes a beauty guide fade run by FadeBottomBarTask: when a hide animation ends it sets the
 * label and icon to GONE so they stop taking layout space, while a show animation leaves both
 * visible.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

class FadeBottomBarListener extends AnimatorListenerAdapter {

    final FadeBottomBarTask task;

    FadeBottomBarListener(FadeBottomBarTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (task.show == false){
            if(task.fragment.beautyGuideLabel != null) {
                task.fragment.beautyGuideLabel.setVisibility(TextView.GONE);
            }
            if(task.fragment.beautyIcon != null) {
                task.fragment.beautyIcon.setVisibility(TextView.GONE);
            }
        }
    }
}
