/*
 * Shows the result of a capture. showPreview scales the captured bitmap against
 * HtmlHelper.cachedPoint and loads it into the preview through Glide. showError and showIdle
 * report the outcome with a toast and enable or dim the confirm button. All three set the finished
 * flag, which gates the send button and the tap-to-dismiss on the root view that is installed once
 * the enter animation ends. While started, the fragment combines the ratio stream from
 * CameraSelectionViewModel with the compact flag from CameraUiStateViewModel to reset the
 * preview's height and top margin. Confirm and send clicks go to a LandingListener along with the
 * paths built in showPreview.
 */
package com.zenvilin.album.camera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.camera.state.CameraSelectionViewModel;
import com.zenvilin.album.camera.camera.state.CameraUiStateViewModel;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.album.camera.ui.circleprogress.CandyCircleProgress;
import com.zenvilin.album.camera.util.GlideApp;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;


public class FragmentLanding extends NaturalFragment {
    /**
     * Callback for the host: onReset is fired from showIdle, and onActionClick gets the clicked
     * view id plus fileName and filePath, with filePath passed in the thumbPath position.
     */
    public interface LandingListener {
        void onReset();
        void onActionClick(int id, String filePath, String thumbPath);
    }

    public static final String TAG = FragmentLanding.class.getSimpleName();

    private ConstraintLayout topLayout;
    private ConstraintLayout contentLayout;
    private ImageView decorImage;
    private ConstraintLayout bottomLayout;
    private ImageView sendButton;
    private ImageView confirmButton;
    private ScaleConstraintLayout animatedLayout;
    private ImageView imagePreview;
    private CandyCircleProgress progressView;
    private FrameLayout progressFrame;

    private CameraSelectionViewModel landingViewModel;
    private CameraUiStateViewModel pictureViewModel;
    /**
     * True from the start of an enter or exit animation until it ends; remove() returns early
     * while it is set.
     */
    private boolean animating;
    private String fileName;
    private String filePath;

    private CompositeDisposable disposables = new CompositeDisposable();
    private FragmentLanding.LandingListener listener;
    /**
     * Set by showError, showIdle and showPreview and never cleared in this class, so once any of
     * them has run it stays true.
     */
    private boolean finished;

    public static FragmentLanding newInstance() {
        return new FragmentLanding();
    }

    /**
     * Dims the confirm button to 40% alpha and disables it, so a failed capture cannot be
     * confirmed.
     */
    public void showError() {
        showToast(true, getString(R.string.toast_message_capture_failed));
        if(confirmButton != null) {
            confirmButton.setAlpha(0.4f);
            confirmButton.setEnabled(false);
        }

        finished = true;
    }

    /**
     * True until one of showError, showIdle or showPreview has run.
     */
    public boolean isPending(){
        return !finished;
    }

    /**
     * Same outcome marking as showError but re-enables confirm, and then notifies the listener
     * through onReset.
     */
    public void showIdle() {
        showToast(false, getString(R.string.toast_message_ready));
        if(confirmButton != null) {
            confirmButton.setAlpha(1f);
            confirmButton.setEnabled(true);
        }

        finished = true;

        if(listener != null){
            listener.onReset();
        }
    }


    /**
     * Builds the output paths from the capture date, then scales the bitmap so its longer side
     * matches cachedPoint, keeping the aspect ratio. For example, a 4000x3000 bitmap with
     * cachedPoint.x 1080 gives a ratio of about 3.70 and a 1080x810 thumb. A 3000x4000 bitmap with
     * cachedPoint.y 1920 gives a ratio of about 2.08 and a 1440x1920 thumb. A source smaller than
     * cachedPoint gives a ratio below 1 and is scaled up.
     */
    public void showPreview(Bitmap bitmap, long date) {
        // Both paths come from the same date and stay null until this runs; the confirm and send
        // clicks pass them to the listener.
        fileName = CameraImageUtils.buildImagePath(date);
        filePath = CameraImageUtils.buildSecondaryImagePath(date);

        Bitmap thumb = null;
        // A null or recycled bitmap leaves thumb null, so nothing is loaded into the preview, but
        // the fragment is still marked finished below.
        if(bitmap != null && !bitmap.isRecycled()) {
            float targetRatioX;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                targetRatioX = (float)bitmap.getWidth() /HtmlHelper.cachedPoint.x;
            } else {
                targetRatioX = (float)bitmap.getHeight() /HtmlHelper.cachedPoint.y;
            }

            int scaledWidth = (int) (bitmap.getWidth()/targetRatioX);
            int scaledHeight = (int) (bitmap.getHeight()/targetRatioX);

            thumb = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
        }

        // Hiding the progress view is what lets confirm clicks through, because onClickView
        // forwards confirm only while the progress view is not visible.
        if(progressView != null) {
            progressView.setVisibility(View.GONE);
        }

        if(imagePreview != null && thumb != null) {
            // Both Glide caches are skipped, so the freshly scaled thumb is loaded as given and no
            // cached copy is kept; dontTransform keeps its computed size.
            GlideApp.with(this)
                    .load(thumb)
                    .dontTransform()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imagePreview);
        }

        finished = true;
    }


    public void setListener(FragmentLanding.LandingListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing;
    }

    @Override
    protected void enterAnim(@Nullable AnimatorListenerAdapter listener) {
        // Fades the root in while scaling it from 0.6 up to 1.1 and back to 1.0, all over 300 ms.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 0.0f, 1.0f);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        animatorSet.playTogether(fadeAnim, scaleXAnim, scaleYAnim);
        animatorSet.removeAllListeners();

        if (listener != null) {
            animatorSet.addListener(listener);
        }

        // The root tap listener is only installed once the animation ends, so taps during the
        // entry do nothing; after that a tap removes the fragment only once it is finished.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
                animating = false;
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (finished) {
                            remove();
                        }
                    }
                });
            }
        });

        // Set before start so that remove() is refused for the whole animation.
        animating = true;
        animatorSet.start();
    }

    @Override
    protected void exitAnim(@Nullable AnimatorListenerAdapter listener) {
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(root, View.ALPHA, 1.0F, 0.0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        animatorSet.playTogether(fadeAnim);

        if (listener != null) {
            animatorSet.addListener(listener);
        }

        // Clears animating when the 200 ms fade ends; the listener detaches itself so it does not
        // run again if the set is reused.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                animating = false;
            }
        });

        animating = true;
        animatorSet.start();
    }

    @Override
    protected void findViews(View v) {
        topLayout = v.findViewById(R.id.top_layout);

        contentLayout = v.findViewById(R.id.content_layout);
        imagePreview = v.findViewById(R.id.image_preview);
        imagePreview.setOnClickListener(this);

        bottomLayout = v.findViewById(R.id.bottom_layout);
        confirmButton = v.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);
        sendButton = v.findViewById(R.id.button_send);
        sendButton.setOnClickListener(this);

        progressView = v.findViewById(R.id.view_progress);
        progressFrame = v.findViewById(R.id.frame_progress);

        animatedLayout = v.findViewById(R.id.layout_animation);
        // The animated layout is shown only when CameraConfig.defaultFlag is false; tapping it
        // posts an AdDisplayEvent with -1 and an empty callback on the default EventBus.
        animatedLayout.setVisibility(!CameraConfig.defaultFlag ? View.VISIBLE : View.GONE);
        animatedLayout.setOnClickListener(v1 -> EventBus.getDefault().post(new AdDisplayEvent(-1, () -> {})));

        decorImage = v.findViewById(R.id.image_decor);

        DisplayHelper dp = LayoutHelper.getInstance2(getActivity());
        // The bottom bar height is half of HtmlHelper.pixelHeight, for example 300 gives 150; when
        // pixelHeight is 0 it falls back to 65 dp.
        int half = HtmlHelper.pixelHeight != 0 ? HtmlHelper.pixelHeight/2 : dp.convertDpIntToPx(65);
        DisplayHelper.setViewHeight(half, bottomLayout);

        // Runs the Tada effect on the animated layout, repeating forever in reverse mode, with
        // each cycle lasting 1200 ms.
        YoYo.with(Techniques.Tada)
                .duration(1200)
                .repeat(ValueAnimator.INFINITE)
                .repeatMode(ValueAnimator.REVERSE)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(animatedLayout);
    }

    @Override
    protected void init() {
        if(getActivity() != null) {
            // Both view models are taken from the activity's ViewModelProvider, so they are the
            // instances shared across that activity. onStart dereferences both, so init must have
            // run with an attached activity.
            pictureViewModel = new ViewModelProvider(getActivity()).get(CameraUiStateViewModel.class);
            landingViewModel = new ViewModelProvider(getActivity()).get(CameraSelectionViewModel.class);
        }
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        switch (v.getId()) {
            case R.id.button_confirm:
                // Confirm is forwarded only when the progress view exists and is not visible.
                if (progressView != null && progressView.getVisibility() != View.VISIBLE) {
                    if (listener != null) {
                        listener.onActionClick(v.getId(), fileName, filePath);
                    }
                }
                break;
            case R.id.button_send:
                // Send is forwarded only after a preview, error or idle state has been set.
                if(finished) {
                    if(listener != null) {
                        listener.onActionClick(v.getId(), fileName, filePath);
                    }
                }
                break;
        }

    }

    @Override
    protected void onPostEnterAnim() {
        super.onPostEnterAnim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();
        // combineLatest emits once both streams have produced a value and then on every change,
        // and distinctUntilChanged drops repeated values. The subscription goes into disposables
        // and is cleared in onStop, so each onStart subscribes afresh.
        disposables.add(Observable.combineLatest(landingViewModel.getRatio().distinctUntilChanged(), pictureViewModel.compactStream().distinctUntilChanged(), Pair::new).subscribeOn(AndroidSchedulers.mainThread()).subscribe(pair -> {
            PictureRatio ratio = pair.first;
            boolean isCompressed = pair.second;

            if(imagePreview == null)
                return;

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(contentLayout);

            int margin = 0;
            // Square ratio: the height wraps its content, and the top margin is statusBarHeight
            // when compressed, or previewOffsetX plus statusBarHeight otherwise. Non-square ratio:
            // the margin stays 0, and the height is half of cachedPoint.y when compressed (1920
            // gives 960), otherwise it wraps its content.
            if(ratio.isSquare()){
                margin = isCompressed ? CameraConfig.statusBarHeight : (int) (CameraConfig.previewOffsetX + CameraConfig.statusBarHeight);
                constraintSet.constrainHeight(imagePreview.getId(),
                        ConstraintSet.WRAP_CONTENT);
            } else {
                if(isCompressed){
                    constraintSet.constrainHeight(imagePreview.getId(),
                            HtmlHelper.cachedPoint.y / 2);
                } else {
                    constraintSet.constrainHeight(imagePreview.getId(),
                            ConstraintSet.WRAP_CONTENT);
                }
            }

            constraintSet.setMargin(imagePreview.getId(), ConstraintSet.TOP, margin);
            constraintSet.applyTo(contentLayout);
        }));
    }

    @Override
    public void onStop() {
        // clear() disposes the subscriptions but keeps the container usable for the next onStart.
        disposables.clear();
        super.onStop();
    }

    @Override
    public void remove() {
        // A removal requested mid-animation is dropped rather than queued, so the caller has to
        // ask again.
        if (animating) {
            return;
        }

        super.remove();
    }

    @Override
    public void onDestroy() {
        if(imagePreview != null) {
            // Cancels the Glide request bound to the preview before the fragment is destroyed.
            GlideApp.with(this).clear(imagePreview);
        }
        super.onDestroy();
    }


}
