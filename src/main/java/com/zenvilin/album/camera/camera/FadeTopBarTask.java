package com.zenvilin.album.camera.camera;

import android.animation.ValueAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Fades the fragment's filter guide label and icon in or out over 300 ms when run. Both are made
 * visible first, then the animation goes from the label's current alpha toward 1 or 0, and each
 * frame clones the root ConstraintLayout's constraints, sets both alphas and applies them back.
 * FadeTopBarListener hides the views after a fade-out.
 */
class FadeTopBarTask implements Runnable {

    final CameraUIFragment fragment;
    final boolean show;

    FadeTopBarTask(CameraUIFragment fragment, boolean show) {
        this.fragment = fragment;
        this.show = show;
    }

    @Override
    public void run() {
        fragment.filterGuideLabel.setVisibility(TextView.VISIBLE);
        fragment.filterIcon.setVisibility(ImageView.VISIBLE);

        final ConstraintSet cs = new ConstraintSet();

        ValueAnimator animator = ValueAnimator.ofFloat(fragment.filterGuideLabel.getAlpha(), show ? 1.0f : 0.0f);
        animator.setDuration(300);
        animator.addUpdateListener(animation ->{
            // Skips a frame when either view field has been cleared mid-animation.
            if(fragment.filterGuideLabel!=null && fragment.filterIcon!=null) {
                float alpha = (Float) animation.getAnimatedValue();
                cs.clone(fragment.rootLayout);
                cs.setAlpha(fragment.filterGuideLabel.getId(), alpha);
                cs.setAlpha(fragment.filterIcon.getId(), alpha);
                cs.applyTo(fragment.rootLayout);
            }
        });
        animator.addListener(new FadeTopBarListener(this));
        animator.start();
    }

}
