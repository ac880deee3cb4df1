/*
 * Cross-fades the photo shutter button and the video shutter view over 250 ms when run. Both are
 * made visible, then each frame sets the video shutter's alpha to the animated value and the
 * button's to one minus it through a cloned ConstraintSet applied to the root layout. Showing runs
 * 0 to 1 and hiding runs 1 to 0; at 0.25 the button sits at 0.75. VideoShutterFadeListener sets
 * enablement once the fade ends.
 */
package com.zenvilin.album.camera.camera;

import android.animation.ValueAnimator;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintSet;

class VideoShutterFadeTask implements Runnable {

    final CameraUIFragment fragment;
    final boolean show;

    VideoShutterFadeTask(CameraUIFragment fragment, boolean show) {
        this.fragment = fragment;
        this.show = show;
    }

    @Override
    public void run() {
        fragment.shutterBtn.setVisibility(ImageButton.VISIBLE);
        fragment.shutterView.setVisibility(ImageButton.VISIBLE);

        // Cross-fade between the photo shutter button and the video shutter
        final ConstraintSet cs = new ConstraintSet();
        ValueAnimator animator = ValueAnimator.ofFloat(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
        animator.setDuration(250);
        animator.addUpdateListener(animation ->{
            float alpha = (Float)animation.getAnimatedValue();
            cs.clone(fragment.rootLayout);
            cs.setAlpha(fragment.shutterView.getId(), alpha);
            cs.setAlpha(fragment.shutterBtn.getId(), 1.0f - alpha);
            cs.applyTo(fragment.rootLayout);
        });
        animator.addListener(new VideoShutterFadeListener(this));
        animator.start();
    }

}
