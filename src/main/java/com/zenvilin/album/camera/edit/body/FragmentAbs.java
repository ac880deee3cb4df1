/*
 * Edits abs, belly, chest or breast overlays on a photo. The body type set before layout decides
 * which ten overlay drawables fill the horizontal menu, and choosing one hands its image to the
 * ControllerView, which places and warps it over the picture. A top panel and a bottom panel of
 * alpha and saturation seek bars slide over the image, and back presses close them before anything
 * else. Holding the compare button locks editing and shows the original bitmap. applyEffect runs
 * the controller's warp on a computation thread and delivers the result on the main thread.
 */
package com.zenvilin.album.camera.edit.body;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.BeautyMenuAdapter;
import com.zenvilin.album.camera.edit.beauty.BodyPartItem;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.ui.DownloadWithAdFragment;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.util.EventBus;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/**
 * 介绍：腹肌修改
 */
public class FragmentAbs extends JPBeautyFragment
        implements BeautyMenuAdapter.OnMenuActionListener, SeekBar.OnSeekBarChangeListener {
    private ConstraintLayout rootLayout;
    private RecyclerView beautyList;
    private BeautyMenuAdapter adapter;

    private ControllerView controller;
    private Space spacer;
    
    ConstraintLayout topPanel;
    
    // 控制面板
    private ConstraintLayout containerLayout, modeButton, showPanelButton;

    
    private ImageView toggleButton2, modeIcon;
    private TextView modeLabel;

    /**
     * Read from the preference is_enable_abs_guide in layoutViews, defaulting to true. When true,
     * the body-type branch posts a guide animation and text; otherwise postSizeChanged gets -1 for
     * both arguments.
     */
    private boolean guideEnabled = true;

    ConstraintLayout bottomPanel2;

    private SeekBar alphaSeekBar, saturationSeekBar;
    private ScaleImageView previewImage;

    private ConstraintLayout overlayLayout;
    /**
     * Set through setBodyType before layoutViews runs, because layoutViews reads it once to fill
     * items; defaults to MALE.
     */
    private BodyType bodyType = BodyType.MALE;
    /**
     * Overlay entries in menu order: menu position n maps to items.get(n - 1), and position 0
     * means no overlay.
     */
    private ArrayList<BodyPartItem> items = new ArrayList<>();
    
    public static FragmentAbs newInstance() {
        return new FragmentAbs();
    }

    /**
     * STRETCH shows the inner handle icon and label; any other mode shows the outer ones.
     */
    private void updateModeIcon(ControllerView.Mode mode) {
        modeIcon.setImageResource(mode == ControllerView.Mode.STRETCH ? R.drawable.controller_handle_inner : R.drawable.controller_handle_outer);
        modeLabel.setText(getString(mode == ControllerView.Mode.STRETCH ? R.string.jp_mode_inner : R.string.jp_mode_outer));
    }

    /**
     * Both directions animate translationY over 300 ms with a decelerate curve inside
     * containerLayout, posted so the panel height is known when the animation starts.
     */
    private void slideBottomPanel(boolean isShow){
        // 启动滚动动画
        if (null != controller) {
            // Runs on both show and hide, so the controller's editing state flips on every slide.
            controller.toggleEditing();
        }
        if (isShow){
            // A GONE view has no height, so it is made INVISIBLE first to get laid out; the posted
            // block then runs after layout, when getHeight is valid.
            if (bottomPanel2.getVisibility() == View.GONE) {
                bottomPanel2.setVisibility(View.INVISIBLE);
            }
            bottomPanel2.post(() -> {
                // Starts one full panel height below the rest position; for example, a height of
                // 300 animates translationY from 300 to 0.
                bottomPanel2.setTranslationY(bottomPanel2.getHeight());
                bottomPanel2.setVisibility(View.VISIBLE);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(bottomPanel2.getTranslationY(), 0);
                ConstraintSet constraintSet = new ConstraintSet();
                valueAnimator.addUpdateListener(animation -> {
                    float animatedValue = (float) animation.getAnimatedValue();
                    // The set is re-cloned from the layout on every frame, so only the translation
                    // changes and the container's current constraints are kept.
                    constraintSet.clone(containerLayout);
                    constraintSet.setTranslationY(bottomPanel2.getId(), animatedValue);
                    constraintSet.applyTo(containerLayout);
                });
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            });
        }else {
            bottomPanel2.post(()->{
                // Slides from wherever the panel is now down by its full height;
                // AbsMaskHideListener receives the animator's lifecycle callbacks.
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(bottomPanel2.getTranslationY(), bottomPanel2.getHeight());
                ConstraintSet constraintSet = new ConstraintSet();
                valueAnimator.addUpdateListener(animation -> {
                    float animatedValue = (float) animation.getAnimatedValue();
                    constraintSet.clone(containerLayout);
                    constraintSet.setTranslationY(bottomPanel2.getId(), animatedValue);
                    constraintSet.applyTo(containerLayout);
                });
                valueAnimator.addListener(new AbsMaskHideListener(this));
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            });
        }
    }
    /**
     * Unlike the bottom panel, showing moves the top panel up: translationY goes from its current
     * value to minus its height (height 200 gives 0 to -200), and hiding returns it to 0 with
     * AbsPanelHideListener attached.
     */
    private void slideTopPanel(boolean isShow){
        if (isShow){
            if (topPanel.getVisibility() == View.GONE) {
                topPanel.setVisibility(View.INVISIBLE);
            }
            // Raises the panel above its siblings in rootLayout so it is drawn over them while it
            // slides.
            rootLayout.bringChildToFront(topPanel);
            topPanel.post(() -> {
                topPanel.setVisibility(View.VISIBLE);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(topPanel.getTranslationY(), -topPanel.getHeight());
                ConstraintSet constraintSet = new ConstraintSet();
                valueAnimator.addUpdateListener(animation -> {
                    float animatedValue = (float) animation.getAnimatedValue();
                    constraintSet.clone(rootLayout);
                    constraintSet.setTranslationY(topPanel.getId(), animatedValue);
                    constraintSet.applyTo(rootLayout);
                });
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            });
        }else {
            topPanel.post(()->{
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(topPanel.getTranslationY(), 0);
                ConstraintSet constraintSet = new ConstraintSet();
                valueAnimator.addUpdateListener(animation -> {
                    float animatedValue = (float) animation.getAnimatedValue();
                    constraintSet.clone(rootLayout);
                    constraintSet.setTranslationY(topPanel.getId(), animatedValue);
                    constraintSet.applyTo(rootLayout);
                });
                valueAnimator.addListener(new AbsPanelHideListener(this));
                valueAnimator.setDuration(300);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
            });
        }
    }
    /**
     * Returns the child fragment added under DownloadWithAdFragment's simple class name as its
     * tag, or null when none is attached.
     */
    private DownloadWithAdFragment findDownloadFragment() {
        return (DownloadWithAdFragment) getChildFragmentManager()
                .findFragmentByTag(DownloadWithAdFragment.class.getSimpleName());
    }

    public void setBodyType(BodyType type) {
        this.bodyType = type;
    }

    public enum BodyType{
        MALE, FEMALE, PECS, FEMALE_BREAST
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_abs;
    }

    @Override
    protected void init() {
        showBottomPanel = true;
    }

    @Override
    protected void setBusy(boolean busy) {
        // The busy state only sets the inherited exiting flag, which makes the compare touch
        // listener return false.
        exiting = busy;
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void layoutViews(View root) {
        super.layoutViews(root);

        guideEnabled = getPref().getBoolean("is_enable_abs_guide", true);
        // Cleared after super.layoutViews has assigned them; this screen drives bottomPanel2 in
        // place of the inherited panel.
        bottomPanel = null;
        confirmButton = null;

        rootLayout = root.findViewById(R.id.container);
        beautyList = root.findViewById(R.id.recycleView);
        spacer = root.findViewById(R.id.spacer);

        containerLayout = root.findViewById(R.id.container_2);
        topPanel = root.findViewById(R.id.CL_top_panel);
        bottomPanel2 = root.findViewById(R.id.CL_bottom_panel2);
        // An empty click listener makes the panel consume taps, so they are not passed to views
        // behind it.
        bottomPanel2.setOnClickListener(v->{});
        toggleButton2 = root.findViewById(R.id.remove_ad_container2);
        // Hides whichever panel is up, checking the bottom panel first.
        toggleButton2.setOnClickListener(v->{
            if (bottomPanel2.getVisibility() == View.VISIBLE){
                slideBottomPanel(false);
            }else{
                slideTopPanel(false);
            }
        });
        modeButton = root.findViewById(R.id.CL_mode);
        modeButton.setOnClickListener(v -> {
            if (null != controller){
                updateModeIcon(controller.toggleShape());
            }
        });
        showPanelButton = root.findViewById(R.id.CL_show_panel_mask_2);
        showPanelButton.setOnClickListener(v->{
            slideBottomPanel(true);
        });
        previewImage = root.findViewById(R.id.IV_image_2);
        // Tapping the preview opens the top panel if it is not visible and toggles the bottom
        // panel either way.
        previewImage.setOnClickListener(v -> {
            if(topPanel.getVisibility()!=View.VISIBLE) {
                slideTopPanel(true);
            }
            slideBottomPanel(bottomPanel2.getVisibility() != View.VISIBLE);
        });
        modeLabel = root.findViewById(R.id.TV_mode_label);
        modeIcon = root.findViewById(R.id.IV_mode_icon);

        alphaSeekBar = root.findViewById(R.id.SB_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = root.findViewById(R.id.SB_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);

        // Sizes the menu list, spacer and top panel from shared screen metrics; the top panel gets
        // the spacer height plus the toolbar height.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainHeight(beautyList.getId(), HtmlHelper.pixelHeight);
        constraintSet.constrainHeight(spacer.getId(), HtmlHelper.pixelDepth);
        constraintSet.constrainHeight(topPanel.getId(), HtmlHelper.pixelDepth + CameraConfig.toolbarHeight);
        constraintSet.applyTo(rootLayout);

        controller = root.findViewById(R.id.controller);
        // The controller receives the working bitmap, its size and this fragment before any
        // overlay is chosen.
        controller.setSource(bitmap, size, this);
        // Each body type adds ten overlay items, each pairing a full drawable with its grey
        // counterpart. When the guide is enabled, the branch also sets the tag and posts that
        // type's guide media and text.
        switch (bodyType) {
            case MALE:
                items.add(new BodyPartItem(R.drawable.abs_1, R.drawable.grey_abs_1));
                items.add(new BodyPartItem(R.drawable.abs_2, R.drawable.grey_abs_2));
                items.add(new BodyPartItem(R.drawable.abs_3, R.drawable.grey_abs_3));
                items.add(new BodyPartItem(R.drawable.abs_4, R.drawable.grey_abs_4));
                items.add(new BodyPartItem(R.drawable.abs_5, R.drawable.grey_abs_5));
                items.add(new BodyPartItem(R.drawable.abs_6, R.drawable.grey_abs_6));
                items.add(new BodyPartItem(R.drawable.abs_7, R.drawable.grey_abs_7));
                items.add(new BodyPartItem(R.drawable.abs_8, R.drawable.grey_abs_8));
                items.add(new BodyPartItem(R.drawable.abs_9, R.drawable.grey_abs_9));
                items.add(new BodyPartItem(R.drawable.abs_10, R.drawable.grey_abs_10));
                if (guideEnabled) {
                    tag = FragmentAbs.class.getSimpleName() + "male";
                    postSizeChanged(R.raw.guide_abs_male, R.string.jp_abs_guide);
                }
                break;
            case FEMALE:
                items.add(new BodyPartItem(R.drawable.belly_1, R.drawable.grey_belly_1));
                items.add(new BodyPartItem(R.drawable.belly_2, R.drawable.grey_belly_2));
                items.add(new BodyPartItem(R.drawable.belly_3, R.drawable.grey_belly_3));
                items.add(new BodyPartItem(R.drawable.belly_4, R.drawable.grey_belly_4));
                items.add(new BodyPartItem(R.drawable.belly_5, R.drawable.grey_belly_5));
                items.add(new BodyPartItem(R.drawable.belly_6, R.drawable.grey_belly_6));
                items.add(new BodyPartItem(R.drawable.belly_7, R.drawable.grey_belly_7));
                items.add(new BodyPartItem(R.drawable.belly_8, R.drawable.grey_belly_8));
                items.add(new BodyPartItem(R.drawable.belly_9, R.drawable.grey_belly_9));
                items.add(new BodyPartItem(R.drawable.belly_10, R.drawable.grey_belly_10));
                if (guideEnabled) {
                    tag = FragmentAbs.class.getSimpleName() + "female";
                    postSizeChanged(R.raw.guide_abs_female, R.string.jp_abs_guide);
                }
                break;
            case PECS:
                items.add(new BodyPartItem(R.drawable.chest_1, R.drawable.grey_chest_1));
                items.add(new BodyPartItem(R.drawable.chest_2, R.drawable.grey_chest_2));
                items.add(new BodyPartItem(R.drawable.chest_3, R.drawable.grey_chest_3));
                items.add(new BodyPartItem(R.drawable.chest_4, R.drawable.grey_chest_4));
                items.add(new BodyPartItem(R.drawable.chest_5, R.drawable.grey_chest_5));
                items.add(new BodyPartItem(R.drawable.chest_6, R.drawable.grey_chest_6));
                items.add(new BodyPartItem(R.drawable.chest_7, R.drawable.grey_chest_7));
                items.add(new BodyPartItem(R.drawable.chest_8, R.drawable.grey_chest_8));
                items.add(new BodyPartItem(R.drawable.chest_9, R.drawable.grey_chest_9));
                items.add(new BodyPartItem(R.drawable.chest_10, R.drawable.grey_chest_10));
                if (guideEnabled) {
                    tag = FragmentAbs.class.getSimpleName() + "chest";
                    postSizeChanged(R.raw.guide_chest, R.string.jp_abs_guide);
                }
                break;
            case FEMALE_BREAST:
                items.add(new BodyPartItem(R.drawable.breast_1, R.drawable.grey_breast_1));
                items.add(new BodyPartItem(R.drawable.breast_2, R.drawable.grey_breast_2));
                items.add(new BodyPartItem(R.drawable.breast_3, R.drawable.grey_breast_3));
                items.add(new BodyPartItem(R.drawable.breast_4, R.drawable.grey_breast_4));
                items.add(new BodyPartItem(R.drawable.breast_5, R.drawable.grey_breast_5));
                items.add(new BodyPartItem(R.drawable.breast_6, R.drawable.grey_breast_6));
                items.add(new BodyPartItem(R.drawable.breast_7, R.drawable.grey_breast_7));
                items.add(new BodyPartItem(R.drawable.breast_8, R.drawable.grey_breast_8));
                items.add(new BodyPartItem(R.drawable.breast_9, R.drawable.grey_breast_9));
                items.add(new BodyPartItem(R.drawable.breast_10, R.drawable.grey_breast_10));
                if (guideEnabled) {
                    tag = FragmentAbs.class.getSimpleName() + "female_breast";
                    postSizeChanged(R.raw.guide_female_breast, R.string.jp_breast_guide);
                }
                break;
            default:
                break;
        }

        overlayLayout = root.findViewById(R.id.overlay);
        // With the guide off no branch called postSizeChanged, so it is called here with -1 for
        // both; for every BodyType value it therefore runs exactly once.
        if (!guideEnabled) {
            postSizeChanged(-1, -1);
        }

        adapter = new BeautyMenuAdapter(getContext(), items, bodyType.name(), this);
        beautyList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        beautyList.setAdapter(adapter);

        secondaryButton.setOnTouchListener(touchListener);
        // Closes any open slide panel before toggling the inherited panel. The controller's moving
        // state follows panelOpen, and the preview image is hidden while the panel is open.
        toggleButton.setOnClickListener(v -> {
            // 关闭底部变形面板
            if (bottomPanel2.getVisibility() == View.VISIBLE) {
                slideBottomPanel(false);
            }
            if (topPanel.getVisibility() == View.VISIBLE){
                slideTopPanel(false);
            }

            if (null != controller) {
                togglePanel();
                controller.setMoving(panelOpen);
                if (null != previewImage) {
                    previewImage.setVisibility(panelOpen ? View.GONE : View.VISIBLE);
                }
            }
        });

        // Until this is set, any back press that reaches onBackPressed's processing check is
        // consumed.
        processing = true;
    }

    /**
     * Returns false while exiting, so the event is not consumed; otherwise every event is
     * consumed, and only the compare button changes state.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (exiting) {
                return false;
            }
            if (view.getId() == R.id.btn_secondary) {
                // Holding compare sets locked, which blocks applyEffect, and shows the
                // original bitmap until release.
                final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
                if (action == MotionEvent.ACTION_DOWN) {
                    FragmentAbs.this.locked = true;
                    FragmentAbs.this.secondaryButton.setBackgroundResource(R.drawable.round_unfold_panel_shown);
                    controller.showOriginalBitmap(true);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    FragmentAbs.this.locked = false;
                    FragmentAbs.this.secondaryButton.setBackgroundResource(R.drawable.round_unfold_panel);
                    controller.showOriginalBitmap(false);
                }
                // Runs for every event on the compare button, including moves, passing the current
                // lock state.
                notifyEditImage(locked);
            }
            return true;
        }
    };

    @Override
    public void onProcessed() {
        // Called back when processing finishes; marks the buttons as shown and shows them.
        buttonsShown = true;
        showButtons(true);
    }

    /**
     * Returns null instead of a Single while compare is held or the progress bar is visible, so
     * callers must check for null. Otherwise the Single is lazy: warpBitmap runs on the
     * computation scheduler only when it is subscribed. The result, or an error for a null or
     * recycled bitmap, is delivered on the main thread.
     */
    public Single<Bitmap> applyEffect(Bitmap bitmap) {
        if (locked) {
            return null;
        }

        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return null;
        }

        return Single.<Bitmap>create(bitmapSingleEmitter -> {
            final Bitmap result = controller.warpBitmap(bitmap);
            if (result == null || result.isRecycled()) {
                bitmapSingleEmitter.onError(new Throwable("Bitmap is " + (result == null ? "null" : "recycled")));
            } else {
                bitmapSingleEmitter.onSuccess(result);
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Refuses selection while the inherited panel is open. Position 0 clears the overlay: the
     * preview hides and the controller gets -1. Position n > 0 uses items.get(n - 1); for example,
     * position 3 on MALE gives abs_3.
     */
    @Override
    public boolean canSelectItem(int position) {
        if (panelOpen) {
            return false;
        }
        if (previewImage != null) {
            previewImage.setVisibility(position <= 0 ? View.GONE : View.VISIBLE);
        }
        if (null != controller) {
            controller.setResource(position > 0 ? items.get(position - 1).getImageRes() : -1);
        }
        return true;
    }

    @Override
    public void onItemChosen(int position) {
        // Each pick posts an AdShowEvent with -1 and an empty callback to the event bus.
        EventBus.getInstance().post(new AdShowEvent(-1, () -> {
        }));
    }

    @Override
    public void onItemReselected() {
        // Tapping the already selected item reopens the top panel unless the inherited panel is
        // open.
        if (panelOpen) {
            return;
        }
        slideTopPanel(true);
    }

    @Override
    public boolean onBackPressed() {
        // 如果正在下载
        if (findDownloadFragment() != null) {
            if (findDownloadFragment().isDownloading()) {
                return true;
            }
            findDownloadFragment().remove();
            return true;
        }

        // 底部没有隐藏
        if (bottomPanel2.getVisibility() == View.VISIBLE) {
            slideBottomPanel(false);
            return true;
        }

        if (topPanel.getVisibility() == View.VISIBLE) {
            slideTopPanel(false);
            return true;
        }

        if (!processing) {
            return true;
        }
        if (panelOpen) {
            togglePanel();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
        // Fires for user and programmatic changes alike. Alpha goes to setAbsAlpha and saturation
        // to setAbsSatu, and both are skipped until the controller exists.
        switch (seekBar.getId()) {
            case R.id.SB_alpha:
                if (controller != null) {
                    controller.setAbsAlpha(value);
                }
                break;
            case R.id.SB_saturation:
                if (controller != null) {
                    controller.setAbsSatu(value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
