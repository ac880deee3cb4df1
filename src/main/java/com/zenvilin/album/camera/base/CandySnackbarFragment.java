/*
 * Fragment that shows a snackbar-style prompt with a message, a positive action and an optional
 * cancel action, and forwards taps to a listener. The factory fills the texts, listener and emoji
 * flag and marks the prompt cancelable. Once the view exists, findViews locates the container and
 * content view, init builds and shows the snackbar, and the content view fades in over 300 ms. A
 * back press goes through the base remove(), which fades out before removing the fragment.
 */
package com.zenvilin.album.camera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.util.AppUtil;

public class CandySnackbarFragment extends NaturalFragment {
    public static final String TAG = CandySnackbarFragment.class.getSimpleName();

    protected View snackbarContainer;
    protected CustomSnackbar snackbar;

    protected String message;
    protected String actionText;
    protected String cancelText;
    protected boolean emojiEnabled;
    protected boolean cancelable;
    protected CandySnackbarListener listener;

    protected View contentView;

    public interface CandySnackbarListener {
        void onAction();

        void onCanceled();

        void onDismissed();
    }

    /**
     * The setters run before the fragment is attached, so the values are in place when init reads
     * them after the view is built.
     */
    public static CandySnackbarFragment newInstance(boolean isEmojiEnabled, String message, String actionText, String cancelText, CandySnackbarListener listener) {
        CandySnackbarFragment instance = new CandySnackbarFragment();
        instance.setListener(listener);
        instance.setTexts(message, actionText, cancelText);
        instance.setEmojiEnabled(isEmojiEnabled);
        instance.setCancelable(true);
        return instance;
    }

    public void setTexts(String message, String actionText, String cancelText) {
        this.message = message;
        this.actionText = actionText;
        this.cancelText = cancelText;
    }

    public void setListener(CandySnackbarListener listener) {
        this.listener = listener;
    }

    public void setEmojiEnabled(boolean enabled) {
        emojiEnabled = enabled;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter adapter) {
        onPreEnterAnim();
        // Alpha is zeroed before the animator starts so the content does not appear at full
        // opacity for a frame.
        contentView.setAlpha(0);
        final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1f);
        final ValueAnimator entryAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH);
        entryAnimator.addUpdateListener(valueAnimator -> {
            final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
            contentView.setAlpha(alpha);
        });
        entryAnimator.setDuration(300);

        // The caller's adapter is added first, so it is notified before the internal listener;
        // onPostEnterAnim still runs when adapter is null.
        if (adapter != null) {
            entryAnimator.addListener(adapter);
        }

        entryAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });

        entryAnimator.start();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter adapter) {
        //content view fade effect
        final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
        final ValueAnimator exitAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH);
        exitAnimator.addUpdateListener(valueAnimator -> {
            final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
            contentView.setAlpha(alpha);
        });
        exitAnimator.setDuration(300);
        // When called from remove(), this adapter performs the fragment removal once the fade
        // ends.
        exitAnimator.addListener(adapter);
        exitAnimator.start();
    }

    @Override
    protected void findViews(View root) {
        this.snackbarContainer = root.findViewById(R.id.container_snackbar);
        this.contentView = root.findViewById(R.id.layout_content);
    }

    @Override
    protected void init() {
        try {
            // Any exception while building or showing the snackbar is swallowed, leaving the
            // fragment shown without a snackbar; the container must be a ViewGroup for the cast.
            snackbar = CustomSnackbar.make((ViewGroup) this.snackbarContainer,
                    -2);
            try {
                // Both casings of the tag become line breaks, e.g. "Saved<br>Done" shows on two
                // lines; a null message throws here, which skips the emoji and passes null on to
                // setMessage.
                this.message = this.message.replace("<br>", "\n");
                this.message = this.message.replace("<BR>", "\n");
                if (emojiEnabled) {
                    this.message = this.message + " " + AppUtil.getRandomEmoji();
                }
            } catch (Exception e) {
            }
            snackbar.setMessage(this.message);
            // The cancel button exists only when cancelable is true, which newInstance always
            // sets.
            if (cancelable) {
                snackbar.setNegativeAction(this.cancelText, false, view -> {
                    if (listener != null) {
                        listener.onCanceled();
                    }
                });
            }
            snackbar.setPositiveAction(this.actionText, false, view -> {
                if (listener != null) {
                    listener.onAction();
                }
            });
            snackbar.show();
        } catch (Exception e) {

        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_candy_snackbar;
    }

    @Override
    public boolean onBackPressed() {
        // remove() fades the content out and removes the fragment after the fade; the base call
        // then returns false.
        remove();
        return super.onBackPressed();
    }

    @Override
    public void show() {
        // Only the fade-in runs here; no fragment show transaction is committed.
        enterAnim(null);
    }
}
