/*
 * Shows a popup for a saved image with a rounded preview and cancel, save, retry and accept
 * buttons, each of which only forwards to a Callback supplied through newInstance. findViews
 * inflates the popup and wraps it in a CustomSnackbar anchored to the content layout. init binds
 * the buttons and loads the preview with Glide. Once layout completes, the enter animation runs
 * and the popup is shown; enter and exit animations fade the dim background and content together
 * while sliding the content 300 pixels over 300 ms.
 */
package com.zenvilin.album.camera.edit;

import com.zenvilin.album.camera.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.zenvilin.album.camera.base.CustomSnackbar;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;

import io.reactivex.disposables.CompositeDisposable;

public class SaveFragment extends NaturalFragment {

    public static final String TAG = SaveFragment.class.getSimpleName();

    /**
     * Receives the user's choice; every call is skipped when no callback was given.
     */
    public interface Callback {
        void onAccept();
        void onSave();
        void onRetry();
        void cancel();
    }

    private View dimView;
    private LinearLayout contentLayout;

    private ScaleImageView cancelButton;
    private ScaleImageView saveButton;
    private ScaleImageView retryButton;
    private ScaleTextView acceptButton;

    private ImageView previewImage;

    private Uri imageUri;

    private CustomSnackbar popup;
    private CompositeDisposable disposables = new CompositeDisposable();

    private SaveFragment.Callback callback;

    /**
     * Uri and callback must be set here, before init reads them to load the preview and bind the
     * buttons.
     */
    public static SaveFragment newInstance(Uri imageUri, SaveFragment.Callback callback) {
        SaveFragment fragment = new SaveFragment();
        fragment.setImageUri(imageUri);
        fragment.setCallback(callback);
        return fragment;
    }

    private void setCallback(SaveFragment.Callback callback) {
        this.callback = callback;
    }

    private void setImageUri(Uri uri) {
        this.imageUri = uri;
    }

    private void retry() {
        if(callback != null) {
            callback.onRetry();
        }
    }

    private void accept() {
        if(callback != null) {
            callback.onAccept();
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();

        // Content starts hidden and 300 pixels lower so it doesn't flash in its final place before
        // the first frame.
        contentLayout.setAlpha(0);
        contentLayout.setTranslationY(300);

        // These names are only keys for reading animated values back, since a ValueAnimator sets
        // no properties itself; at an interpolated fraction of 0.5 the update gives alpha 0.5 and
        // translation 150.
        final PropertyValuesHolder alphaPvh = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
        final PropertyValuesHolder transPvh = PropertyValuesHolder.ofFloat("trans_pvh", 300, 0f);

        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh);

        animator.addUpdateListener(valueAnimator -> {
            final float myAlphaPvh = (float)valueAnimator.getAnimatedValue(alphaPvh.getPropertyName());
            final float myTransPvh = (float)valueAnimator.getAnimatedValue(transPvh.getPropertyName());

            dimView.setAlpha(myAlphaPvh);
            contentLayout.setAlpha(myAlphaPvh);
            contentLayout.setTranslationY(myTransPvh);
        });

        animator.setDuration(300);

        if(listener != null) {
            animator.addListener(listener);
        }

        // Added after the caller's listener, so onPostEnterAnim runs after the caller's end
        // callback.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });

        animator.start();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // Starts from root's current alpha and offset and runs toward alpha 0 and 300 pixels down,
        // while applying the values to the dim view and the content.
        final PropertyValuesHolder alphaPvh = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
        final PropertyValuesHolder transPvh = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300);

        final ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh);
        animator.addUpdateListener(valueAnimator -> {
            final float myAlphaPvh = (float)valueAnimator.getAnimatedValue(alphaPvh.getPropertyName());
            final float myTransPvh = (float)valueAnimator.getAnimatedValue(transPvh.getPropertyName());

            dimView.setAlpha(myAlphaPvh);
            contentLayout.setAlpha(myAlphaPvh);
            contentLayout.setTranslationY(myTransPvh);
        });

        animator.setDuration(300);
        animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void findViews(View root) {
        contentLayout = root.findViewById(R.id.fragment_content);
        dimView = root.findViewById(R.id.fragment_background);

        // Buttons and preview are looked up in the separately inflated popup view, not in root.
        final View popupView = View.inflate(getContext(), R.layout.view_save_options, null);

        cancelButton = popupView.findViewById(R.id.cancel);
        saveButton = popupView.findViewById(R.id.save);
        previewImage = popupView.findViewById(R.id.preview_image);
        retryButton = popupView.findViewById(R.id.retry);
        acceptButton = popupView.findViewById(R.id.accept);

        // -2: shown until dismissed
        popup = CustomSnackbar.makeFromView(popupView, contentLayout, -2);
    }

    @Override
    protected void init() {
        saveButton.setOnClickListener(view -> {
            if(callback != null) {
                callback.onSave();
            }
        });

        cancelButton.setOnClickListener(view -> {
            if(callback != null) {
                callback.cancel();
            }
        });

        // The preview is center-cropped before rounding, with an 8 dp corner radius converted to
        // pixels.
        final int cornerRadius = (int)DisplayHelper.getInstance(getActivity()).dpToPixel(8);

        GlideApp.with(SaveFragment.this)
                .load(imageUri)
                .apply(new RequestOptions().transforms(new CenterCrop(), new RoundedCorners(cornerRadius)))
                .into(previewImage);

        retryButton.setOnClickListener(view -> retry());

        acceptButton.setOnClickListener(view -> accept());
    }

    @Override
    public boolean onBackPressed() {
        // Removes the fragment without calling callback.cancel, so the callback learns nothing of
        // a back press.
        remove();
        return false;
    }

    @Override
    public void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();

        // The entrance animation needs measured views, so it and the popup wait for layout to
        // finish.
        enterAnim();
        popup.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_save;
    }
}
