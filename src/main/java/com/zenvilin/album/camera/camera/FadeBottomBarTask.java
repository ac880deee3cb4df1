/*
 * Fades the fragment's beauty guide label and icon in or out over 300 ms when run. It makes both
 * visible first so a fade-in can be seen, animates from the label's current alpha toward 1 or 0,
 * and on each frame clones the root ConstraintLayout's constraints, sets both alphas and applies
 * them back. FadeBottomBarListener hides the views after a fade-out.
 */
package com.zenvilin.album.camera.camera;

import android.animation.ValueAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

class FadeBottomBarTask implements Runnable {

    final CameraUIFragment fragment;
    final boolean show;

    FadeBottomBarTask(CameraUIFragment fragment, boolean show) {
        this.fragment = fragment;
        this.show = show;
    }

    @Override
    public void run() {
        fragment.beautyGuideLabel.setVisibility(TextView.VISIBLE);
        fragment.beautyIcon.setVisibility(ImageView.VISIBLE);

        final ConstraintSet cs = new ConstraintSet();

        ValueAnimator animator = ValueAnimator.ofFloat(fragment.beautyGuideLabel.getAlpha(), show ? 1.0f : 0.0f);
        animator.setDuration(300);
        animator.addUpdateListener(animation ->{
            // Skips a frame when either view field has been cleared during the animation.
            if(fragment.beautyGuideLabel!=null && fragment.beautyIcon!=null) {
                float alpha = (Float) animation.getAnimatedValue();
                cs.clone(fragment.rootLayout);
                cs.setAlpha(fragment.beautyGuideLabel.getId(), alpha);
                cs.setAlpha(fragment.beautyIcon.getId(), alpha);
                cs.applyTo(fragment.rootLayout);
            }
        });
        animator.addListener(new FadeBottomBarListener(this));
        animator.start();
    }

}
