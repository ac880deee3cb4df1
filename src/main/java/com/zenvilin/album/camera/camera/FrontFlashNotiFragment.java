/*
 * Notice fragment with a sliding layout and a fading layout, built on NaturalFragment's hooks for
 * layout, view binding, init, enter and exit animation, and removal. The action text's click
 * listener must be set before init runs, because init attaches whatever value is held at that
 * moment. Removing the notice stores false under "front_flash_noti" in the fragment's preferences.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.base.ui.ScaleTextView;

public class FrontFlashNotiFragment extends NaturalFragment {

    private ScaleTextView actionText;

    private ConstraintLayout fadeLayout;
    private ConstraintLayout slideLayout;

    /**
     * Held until init attaches it to actionText. A listener set after init is not attached.
     */
    private View.OnClickListener clickListener;

    public static FrontFlashNotiFragment newInstance() {
        return new FrontFlashNotiFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_front_flash_noti;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected void enterAnim() {

        if (slideLayout != null) {
            // Start values are set before the animator begins, so no frame shows the layout at its
            // final position.
            slideLayout.setAlpha(0);
            slideLayout.setTranslationY(300);

            // These names serve only as keys for getAnimatedValue. The update listener applies the
            // values to the view itself.
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1);
            PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("trans_pvh", 300, 0);

            ValueAnimator ani = ValueAnimator.ofPropertyValuesHolder(pvhA, pvhT);
            ani.addUpdateListener(animation -> {
                float yPos = (float) animation.getAnimatedValue(pvhA.getPropertyName());
                float trans = (float) animation.getAnimatedValue(pvhT.getPropertyName());
                if (slideLayout != null) {
                    slideLayout.setAlpha(yPos);
                    slideLayout.setTranslationY(trans);
                }
            });
            ani.setDuration(300);
            ani.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });
            ani.start();
        }

        if (fadeLayout != null) {
            fadeLayout.setAlpha(0);

            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1);

            ValueAnimator ani = ValueAnimator.ofPropertyValuesHolder(pvhA);
            ani.addUpdateListener(animation -> {
                float yPos = (float) animation.getAnimatedValue(pvhA.getPropertyName());
                if (fadeLayout != null) {
                    fadeLayout.setAlpha(yPos);
                }
            });
            ani.setDuration(300);
            ani.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });
            ani.start();
        }

    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        if (fadeLayout != null) {
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);

            ValueAnimator ani = ValueAnimator.ofPropertyValuesHolder(pvhA);
            ani.addUpdateListener(animation -> {
                float yPos = (float) animation.getAnimatedValue(pvhA.getPropertyName());
                fadeLayout.setAlpha(yPos);
            });
            ani.setDuration(300);
            ani.addListener(listener);
            ani.start();
        }

        if (slideLayout != null) {
            PropertyValuesHolder pvhA = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
            PropertyValuesHolder pvhT = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);

            ValueAnimator ani = ValueAnimator.ofPropertyValuesHolder(pvhA, pvhT);
            ani.addUpdateListener(animation -> {
                float yPos = (float) animation.getAnimatedValue(pvhA.getPropertyName());
                float trans = (float) animation.getAnimatedValue(pvhT.getPropertyName());
                slideLayout.setAlpha(yPos);
                slideLayout.setTranslationY(trans);
            });
            ani.setDuration(300);
            ani.addListener(listener);
            ani.start();
        }
    }

    @Override
    protected void findViews(View v) {
        actionText = v.findViewById(R.id.actionText);

        fadeLayout = v.findViewById(R.id.fadeLayout);
        // The empty click listeners make both layouts clickable, so taps on the notice are
        // consumed instead of reaching views behind it.
        fadeLayout.setOnClickListener(view -> {
        });

        slideLayout = v.findViewById(R.id.slideLayout);
        slideLayout.setOnClickListener(view -> {
        });
    }

    @Override
    protected void init() {
        actionText.setOnClickListener(clickListener);
    }

    @Override
    public void remove() {
        // Writes false under "front_flash_noti" before super.remove tears the fragment down.
        getPref().edit().putBoolean("front_flash_noti", false).apply();
        super.remove();
    }
}
