package com.zenvilin.album.camera.camera;

import android.animation.ValueAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Fades the fragment's cykik guide text and icon in or out over 300 ms when run. Both are made
 * visible first, then the animation goes from the text's current alpha toward 1 or 0, and each
 * frame clones the root ConstraintLayout's constraints, sets both alphas and applies them back.
 * FadeSideBarListener hides the views after a fade-out.
 */
class FadeSideBarTask implements Runnable {

    final CameraUIFragment fragment;
    final boolean show;

    FadeSideBarTask(CameraUIFragment fragment, boolean show) {
        this.fragment = fragment;
        this.show = show;
    }

    @Override
    public void run() {
        fragment.cykikGuideText.setVisibility(TextView.VISIBLE);
        fragment.cykikIcon.setVisibility(ImageView.VISIBLE);

        final ConstraintSet cs = new ConstraintSet();
        ValueAnimator animator = ValueAnimator.ofFloat(fragment.cykikGuideText.getAlpha(), show ? 1.0f : 0.0f);
        animator.setDuration(300);
        animator.addUpdateListener(animation ->{
            // Skips a frame when either view field has been cleared mid-animation.
            if(fragment.cykikGuideText!=null && fragment.cykikIcon!=null) {
                float alpha = (Float) animation.getAnimatedValue();
                cs.clone(fragment.rootLayout);
                cs.setAlpha(fragment.cykikGuideText.getId(), alpha);
                cs.setAlpha(fragment.cykikIcon.getId(), alpha);
                cs.applyTo(fragment.rootLayout);
            }
        });
        animator.addListener(new FadeSideBarListener(this));
        animator.start();
    }
}
