/*
 * Finishes a fade run by FadeTopBarTask: when a hide animation ends it sets the filter guide label
 * and icon to GONE so they no longer take layout space, and after a show it leaves them visible.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.TextView;

class FadeTopBarListener extends AnimatorListenerAdapter {
    final FadeTopBarTask task;

    FadeTopBarListener(FadeTopBarTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (task.show == false){
            if(task.fragment.filterGuideLabel != null) {
                task.fragment.filterGuideLabel.setVisibility(TextView.GONE);
            }
            if(task.fragment.filterIcon != null) {
                task.fragment.filterIcon.setVisibility(TextView.GONE);
            }
        }
    }
}
