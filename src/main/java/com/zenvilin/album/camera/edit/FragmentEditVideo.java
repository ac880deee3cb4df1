/*
 * Shows a video-editing panel whose root view is inflated once and then reused; each time the view
 * is created its controls are bound, sized to HtmlHelper.pixelHeight and revealed with an
 * expanding animation. Seek bar movement is passed on as a whole-number percent to a registered
 * ProgressListener, and the toggle button sets the bar to either 0 or 30. Clicks go to the base
 * class's cancel and confirm handlers, post an AdDisplayEvent from the hint area, or call export
 * on a hosting ActivityAlbum. The shown and hidden callbacks also call into ActivityAlbum, and
 * onDestroyView stops the loading drawable and the repeating hint animation.
 */
package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.StartPointSeekBar;

public class FragmentEditVideo extends EditFragment {

    /**
     * Receives the seek bar position with its fraction cut off.
     */
    public interface ProgressListener{
        void onProgress(int progress);
    }

    /**
     * When null, seek bar changes are dropped rather than queued.
     */
    private ProgressListener listener;

    private ScaleImageView closeButton;

    private ConstraintLayout container;

    private ScaleImageView toggleButton;

    private ScaleConstraintLayout hintLayout;

    private ImageView loadingView;

    private StartPointSeekBar seekBar;

    /**
     * Kept across onCreateView calls so the layout is inflated once per fragment instance, while
     * bindViews and adjustLayout run again each time.
     */
    private View rootView;

    /**
     * Guards showContainer against starting a second reveal while one is running; finishShow
     * clears it once the animator set ends.
     */
    private boolean animating;

    /**
     * Handle to the infinitely repeating hint animation, kept so it can be stopped before a
     * replacement starts and when the view is destroyed.
     */
    private YoYo.YoYoString hintAnimation;

    /**
     * Sets the container and every control to pixelHeight, assuming each control's layout params
     * are ConstraintLayout.LayoutParams; a different parent type would throw ClassCastException.
     */
    private void adjustLayout(){
        if (container != null) {
            container.getLayoutParams().height = HtmlHelper.pixelHeight;
        }

        try{
            // Pad the buttons so their icons sit centered in the bar
            int padding =  (int) (CameraConfig.previewOffsetX / 2f) - ContextCompat.getDrawable(getActivity(),  R.drawable.selector_btn_edit_delete).getIntrinsicHeight() / 2;
            cancelButton.setPadding(padding, padding, padding, padding);
            confirmButton.setPadding(padding, padding, padding, padding);
            closeButton.setPadding(padding, padding, padding, padding);
            toggleButton.setPadding(padding, padding, padding, padding);
            hintLayout.setPadding(padding, padding, padding, padding);
        }catch (Exception error){
            error.printStackTrace();
        }

        if (confirmButton != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            lp.height = HtmlHelper.pixelHeight;
            confirmButton.setLayoutParams(lp);
        }
        if (cancelButton != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
            lp.height = HtmlHelper.pixelHeight;
            cancelButton.setLayoutParams(lp);
        }
        if (closeButton != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) closeButton.getLayoutParams();
            lp.height = HtmlHelper.pixelHeight;
            closeButton.setLayoutParams(lp);
        }

        if (toggleButton != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) toggleButton.getLayoutParams();
            lp.height = HtmlHelper.pixelHeight;
            toggleButton.setLayoutParams(lp);
        }

        if (hintLayout != null) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) hintLayout.getLayoutParams();
            lp.height = HtmlHelper.pixelHeight;
            hintLayout.setLayoutParams(lp);
        }

        // The loading frames start only if not already running, so a repeated onCreateView does
        // not restart them; a background that is not an AnimationDrawable fails the cast, and the
        // error is ignored.
        try {
            if (loadingView != null) {
                AnimationDrawable drawable = (AnimationDrawable) loadingView.getBackground();
                if (drawable != null && !drawable.isRunning()) {
                    drawable.start();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mirrors the start in adjustLayout; errors are logged through AppLog, and a failure while
     * logging is itself caught.
     */
    private void stopLoadingAnimation(){
        try{
            if (loadingView != null) {
                AnimationDrawable drawable = (AnimationDrawable) loadingView.getBackground();
                if (drawable != null && drawable.isRunning()) {
                    drawable.stop();
                }
            }
        }catch (Exception error){
            try {
                AppLog.Logger.log("morgan landing error : " + error.toString());
                error.printStackTrace();
            } catch (Exception logError) {
                logError.printStackTrace();
            }
        }
    }

    /**
     * Returns at once while a reveal is in progress, so repeated view creation cannot stack
     * animations.
     */
    private void showContainer(){
        if (animating) {
            return;
        }
        animating = true;

        if (container != null) {
            container.clearAnimation();
            ObjectAnimator animator_alpha = ObjectAnimator.ofFloat(container, View.ALPHA, 0.5f, 1f);//透明

            // The height animates from half of pixelHeight, using integer division, to
            // pixelHeight. For example, a pixelHeight of 201 starts the animation at
            // 100.
            ValueAnimator animator_h = ValueAnimator.ofFloat(HtmlHelper.pixelHeight / 2,  HtmlHelper.pixelHeight); // 修改高度
            // Each frame truncates the animated float to int and writes it back into the layout
            // params, which lays the container out again at the new height.
            animator_h.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                if (container != null) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
                    params.height = (int) value;
                    container.setLayoutParams(params);
                }
            });
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(250L);
            animatorSet.playTogether(animator_alpha, animator_h);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are removed before finishShow so the end callback cannot run twice
                    // for this set.
                    animation.removeAllListeners();
                    finishShow();
                }
            });
            animatorSet.start();
        }
    }

    private void finishShow(){
        if (container != null) {
            container.clearAnimation();
        }
        animating = false;
    }

    /**
     * A null parent leaves all fields as they were; otherwise every id must exist in the layout,
     * because the click listeners are set without null checks.
     */
    private void bindViews(View parentView){
        if (parentView == null) {
            return;
        }

        container = parentView.findViewById(R.id.layer_drawing);
        seekBar = parentView.findViewById(R.id.seekbar);
        toggleButton = parentView.findViewById(R.id.toggle);
        hintLayout = parentView.findViewById(R.id.layer_hint);
        loadingView = parentView.findViewById(R.id.layer_loading);
        cancelButton = parentView.findViewById(R.id.btnCancel);
        confirmButton = parentView.findViewById(R.id.btnConfirm);
        closeButton = parentView.findViewById(R.id.closeBtn);

        toggleButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        hintLayout.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double percent) {
                if (FragmentEditVideo.this.listener != null) {
                    // The double percent is truncated, not rounded: 29.7 is reported as 29.
                    FragmentEditVideo.this.listener.onProgress((int) percent);
                }
            }

            @Override
            public void onStartTracking(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTracking(StartPointSeekBar seekBar) {

            }
        });
        // Converts 40 dp to pixels for the bar's left and right padding.
        seekBar.setLRPadding((int) LayoutHelper.getInstance2(getContext()).dpToPixel(40));

        try {
            // Stops the previous infinite loop first; without this, each rebinding would leave
            // another Tada animation running on the hint view.
            if (hintAnimation != null) {
                hintAnimation.stop();
            }
            hintAnimation = YoYo.with(Techniques.Tada)
                    .duration(1200L)
                    .repeat(Animation.INFINITE)
                    .repeatMode(Animation.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(hintLayout);
        }catch (Exception error){
            error.printStackTrace();
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Rotates each control to an absolute angle rather than adding to its current one; null
     * controls are skipped.
     */
    public void rotateViews(float degree, int duration){
        if (confirmButton != null) confirmButton.animate().setDuration(duration).rotation(degree);
        if (cancelButton != null) cancelButton.animate().setDuration(duration).rotation(degree);
        if (closeButton != null) closeButton.animate().setDuration(duration).rotation(degree);
        if (cancelButton != null) cancelButton.animate().setDuration(duration).rotation(degree);
        if (toggleButton != null) toggleButton.animate().setDuration(duration).rotation(degree);
    }

    @Override
    public boolean onBackPressed() {
        // Only when the base class does not consume the press is the fragment detached, and false
        // is then returned.
        if (super.onBackPressed()) {
            return true;
        }
        detachFragment();
        return false;
    }


    @Override
    protected void onClickView(View v) {
        // The base handler runs first, before the switch on the view id.
        super.onClickView(v);
        switch (v.getId()){
            case R.id.layer_hint:{
                if (getActivity() == null) {
                    return;
                }
                // Posts the event with an empty callback, so nothing is done after the ad display
                // completes.
                EventBus.getInstance().post(new AdDisplayEvent(-1,()->{

                }));
                break;
            }
            case R.id.toggle: {
                // Any non-zero position, say 12, resets the bar to 0 and shows the loop icon; from
                // 0 it jumps to 30 and shows the other icon.
                if (seekBar.getProgress() != 0) {
                    seekBar.setValue(0.0, true);
                    toggleButton.setImageResource(R.drawable.selector_btn_edit_loop);
                } else {
                    seekBar.setValue(30.0, true);
                    toggleButton.setImageResource(R.drawable.selector_btn_edit_loop_n);
                }
                break;
            }
            case R.id.btnCancel: {
                cancelEdit(false);
                break;
            }
            case R.id.btnConfirm: {
                confirmEdit();
                break;
            }
            case R.id.closeBtn: {
                // Export runs only when the host is an ActivityAlbum; otherwise the click is
                // ignored.
                if (getActivity() == null || !(getActivity() instanceof ActivityAlbum)) {
                    break;
                }
                ((ActivityAlbum)getActivity()).exportGif();
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init is empty here, so onCreate adds nothing beyond the base behaviour.
        init();
    }

    @Override
    protected void init(){

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_edit_video;
    }

    @Override
    protected void findViews(View root) {
        // Routes the base class's view lookup through the same binding used in onCreateView.
        bindViews(root);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        }
        // Order matters: adjustLayout reads the fields bound here, and showContainer must follow
        // sizing because it animates toward pixelHeight.
        bindViews(rootView);
        adjustLayout();
        showContainer();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are not cleared, since the cached rootView is reused on the next
        // onCreateView.
        stopLoadingAnimation();
        if (hintAnimation != null) {
            hintAnimation.stop();
            hintAnimation = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (hintLayout == null) {
            YoYo.with(Techniques.Tada)
                    .duration(1200L)
                    .repeat(Animation.INFINITE)
                    .repeatMode(Animation.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(hintLayout);
        }

        // Each view creation fades the root in from fully transparent over 300 ms, alongside the
        // container's own half-alpha reveal.
        if (rootView != null) {
            rootView.clearAnimation();
            rootView.setAlpha(0f);
            rootView.animate().alpha(1f).setDuration(300).start();
        }
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        if (getActivity() == null || !(getActivity() instanceof ActivityAlbum)) {
            return;
        }
        // On Android 11 (API 30) and above, deleteItems(true) is called; older versions use
        // deleteSelectedItems instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ((ActivityAlbum)getActivity()).deleteItems(true);
        } else {
            ((ActivityAlbum)getActivity()).deleteSelectedItems();
        }
    }

    @Override
    protected void onFragmentHidden() {
        super.onFragmentHidden();

        // Hiding calls the share action, but only when the host is an ActivityAlbum.
        if (getActivity() == null || !(getActivity() instanceof ActivityAlbum)) {
            return;
        }

        ((ActivityAlbum)getActivity()).onShareClick();
    }

    public void adjustRotation(float degree) {

    }
}
