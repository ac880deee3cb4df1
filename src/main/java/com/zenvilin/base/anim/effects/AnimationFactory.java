package com.zenvilin.base.anim.effects;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

/**
 * Plays view animations, through androidanimations' YoYo: {@code create(type)} (or
 * {@code with(type)}), then duration, delay and listener, then {@code playOn(view)} (or
 * {@code start(view)}). Also opens and
 * closes a view by animating its height.
 */
public final class AnimationFactory {

    private static final long RESIZE_MS_PER_DP = 1;

    private AnimationFactory() {
    }

    public static AnimationBuilder create(AnimationType type) {
        // Maps by name, so each AnimationType constant must match a Techniques name or valueOf
        // throws IllegalArgumentException.
        return new AnimationBuilder(YoYo.with(Techniques.valueOf(type.name())));
    }

    public static AnimationBuilder with(AnimationType type) {
        return create(type);
    }

    /**
     * Shows a view that is GONE (or 1 px high) by growing it to the height that its content
     * takes, then leaves it to wrap its content.
     */
    public static void expand(final View view) {
        // Measures at the parent's width so that wrapped content gets its real height. Without a
        // laid-out parent, the width is left unconstrained.
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int target = view.getMeasuredHeight();
        // Set to 1 before the view is made visible, so it does not show at full height before the
        // animation starts.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        resize(view, 1, target, () -> {
            // Wraps content afterwards, so later content changes resize the view.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
        });
    }

    /** Hides a view by shrinking its height to nothing, then makes it GONE. */
    public static void collapse(final View view) {
        // Ends GONE, so the view takes no space. Its layout height stays 0 until expand sets it
        // again.
        resize(view, view.getHeight(), 0, () -> view.setVisibility(View.GONE));
    }

    private static void resize(final View view, int from, int to, final Runnable end) {
        float density = view.getResources().getDisplayMetrics().density;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        // About 1 ms per dp moved, e.g. 300 px at density 2 gives 150 ms.
        animator.setDuration((long) (Math.abs(to - from) / density * RESIZE_MS_PER_DP));
        animator.addUpdateListener(a -> {
            view.getLayoutParams().height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs when the animation is cancelled, because ValueAnimator calls
                // onAnimationEnd after a cancel.
                end.run();
            }
        });
        animator.start();
    }

    /** One animation to play; its setters take either naming. */
    public static final class AnimationBuilder {
        private final YoYo.AnimationComposer composer;

        AnimationBuilder(YoYo.AnimationComposer composer) {
            this.composer = composer;
        }

        public AnimationBuilder setDuration(long millis) {
            composer.duration(millis);
            return this;
        }

        public AnimationBuilder duration(long millis) {
            return setDuration(millis);
        }

        public AnimationBuilder setDelay(long millis) {
            composer.delay(millis);
            return this;
        }

        public AnimationBuilder delay(long millis) {
            return setDelay(millis);
        }

        public AnimationBuilder setListener(Animator.AnimatorListener listener) {
            composer.withListener(listener);
            return this;
        }

        public AnimationBuilder withListener(Animator.AnimatorListener listener) {
            return setListener(listener);
        }

        public void playOn(View view) {
            composer.playOn(view);
        }

        public void start(View view) {
            playOn(view);
        }
    }
}
