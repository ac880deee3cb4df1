/*
 * Fragment that shows a confirm/cancel dialog: the content string is rendered as HTML, a random
 * emoji is placed above it, and each button forwards its tap to an optional listener. The setters
 * must run before the view is built, because init reads the fields once. The dialog view fades in
 * over 300 ms both on first layout (through the base class's enterAnim) and on show, and fades out
 * on hide. A back press removes the fragment through the base exit path.
 */
package com.zenvilin.album.camera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.base.config.HtmlHelper;

public class NaturalDialogFragment extends NaturalFragment {
    public static final String TAG = NaturalDialogFragment.class.getSimpleName();

    private ConstraintLayout dialogLayout;

    private View dialogView;

    private TextView emojiText;

    private TextView contentText;
    private TextView cancelButton;
    private TextView confirmButton;

    private String content;
    private String cancelText;
    private String confirmText;

    private NaturalDialogListener listener;

    public interface NaturalDialogListener {
        void onConfirm();
        void onCanceled();
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setListener(NaturalDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_dialog;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter adapter) {
        onPreEnterAnim();
        // Starting at zero keeps the dialog from showing at full opacity before the animator's
        // first update.
        dialogView.setAlpha(0);
        final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", 0, 1f);
        final ValueAnimator entryAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH);
        entryAnimator.addUpdateListener(valueAnimator -> {
            final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
            dialogView.setAlpha(alpha);
        });
        entryAnimator.setDuration(300);

        // A caller adapter, when given, is notified before the internal listener that calls
        // onPostEnterAnim.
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
        //dialog view fade effect
        final PropertyValuesHolder alphaPVH = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0);
        final ValueAnimator exitAnimator = ValueAnimator.ofPropertyValuesHolder(alphaPVH);
        exitAnimator.addUpdateListener(valueAnimator -> {
            final float alpha = (float) valueAnimator.getAnimatedValue(alphaPVH.getPropertyName());
            dialogView.setAlpha(alpha);
        });
        exitAnimator.setDuration(300);
        // The null check is what lets hide() call this without a listener.
        if (adapter != null) {
            exitAnimator.addListener(adapter);
        }
        exitAnimator.start();
    }

    @Override
    protected void findViews(View root) {
        dialogLayout = root.findViewById(R.id.layout_dialog);

        emojiText = root.findViewById(R.id.txt_emoji);

        cancelButton = root.findViewById(R.id.btn_cancel);
        confirmButton = root.findViewById(R.id.btn_confirm);

        contentText = root.findViewById(R.id.txt_content);

        dialogView = root.findViewById(R.id.layout_content);

        dialogLayout = root.findViewById(R.id.layout_dialog);
    }

    @Override
    public void hide() {
        // The fade and the hide transaction start together, since super.hide commits at once with
        // commitNow.
        exitAnim(null);
        super.hide();
    }

    @Override
    protected void init() {
        emojiText.setText(AppUtil.getRandomEmoji());
        // HtmlHelper.toSpanned turns markup in the content into styled text instead of showing the
        // tags.
        contentText.setText(HtmlHelper.toSpanned(content));

        cancelButton.setText(cancelText);
        // The listener is read at tap time, so setListener after init still takes effect.
        cancelButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCanceled();
            }
        });

        confirmButton.setText(confirmText);
        confirmButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        remove();
        return super.onBackPressed();
    }

    @Override
    public void show() {
        // The fade-in starts before the show transaction commits.
        enterAnim(null);
        super.show();
    }
}
