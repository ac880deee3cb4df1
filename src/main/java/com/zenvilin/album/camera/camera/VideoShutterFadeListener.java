/*
 * Brackets the shutter cross-fade run by VideoShutterFadeTask. At start it disables both the video
 * shutter view and the photo shutter button and resets the video shutter to NORMAL mode, so
 * neither takes input during the fade. At end the video shutter is enabled only in video mode and
 * set GONE after a hide, the photo button is enabled only after a hide, and the fragment's
 * animating flag is cleared.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageButton;

import com.zenvilin.album.camera.ui.VideoShutterView;

class VideoShutterFadeListener extends AnimatorListenerAdapter {

    final VideoShutterFadeTask task;

    VideoShutterFadeListener(VideoShutterFadeTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (task.fragment.shutterView != null) {

            task.fragment.shutterView.setEnabled(task.fragment.videoMode);

            if(task.show == false)
                task.fragment.shutterView.setVisibility(ImageButton.GONE);
        }
        if(task.fragment.shutterBtn != null)
            task.fragment.shutterBtn.setEnabled(!task.show);

        task.fragment.animating = false;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        if (task.fragment.shutterView != null) {
            task.fragment.shutterView.setEnabled(false);
            if(task.fragment.shutterView.getMode() != VideoShutterView.ModeVideoShutter.NORMAL)
                task.fragment.shutterView.setMode(VideoShutterView.ModeVideoShutter.NORMAL);
        }

        if(task.fragment.shutterBtn != null)
            task.fragment.shutterBtn.setEnabled(false);

    }
}
