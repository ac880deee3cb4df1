package com.zenvilin.album.camera.edit;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.logo.CommierceDlg;
import com.zenvilin.album.camera.event.AdClosedEvent;
import com.zenvilin.album.camera.filter.CustomFilter;
import com.zenvilin.album.camera.save.BeautyProcessor;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.android.engine.filter.FadeController;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.filter.HueFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.filter.ShaderFilter;
import com.zenvilin.android.engine.filter.TemperatureFilter;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.ui.RippleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;

import java.util.ArrayList;

/**
 * Hosts the image-editing screen. It routes every edit-menu click, sets up the adjust and focus
 * filters on the preview, and receives slider and save callbacks.
 */
public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener, BeautyProcessor.SaveCallback {

    private ConstraintLayout adjustPanel;
    private TextView titleText;
    private CustomFilter filterController;
    private ScaleTextView topLabel;
    private Uri imageUri;
    private ScaleTextView centerLabel;
    private ImageView animViewStart;
    private f.a.w.a disposables;
    private ImageView animViewStop;
    private f.a.w.a loadDisposables;
    public DismissCallback closeListener;
    private FilterAdjuster brightnessAdjuster;
    private FilterAdjuster contrastAdjuster;
    private ScaleTextView bottomLabel;
    private FilterAdjuster saturationAdjuster;
    private ScaleTextView secondBottomLabel;
    private FilterAdjuster sharpenAdjuster;
    private boolean fromAlbum;
    private FilterAdjuster vignetteAdjuster;
    private FilterAdjuster hueAdjuster;
    private FilterAdjuster temperatureAdjuster;
    private ConstraintLayout beautyPanel;
    private Bitmap sourceBitmap;
    private ConstraintLayout focusPanel;
    private ScaleTextView thirdBottomLabel;
    private StartPointSeekBar intensitySeekBar;
    private ScaleTextView fourthBottomLabel;
    private FadeController fadeFilter;
    private FadeController previewFadeFilter;
    private ConstraintLayout panel3Layout;
    private boolean animating;
    private EditDrawView drawView;
    private ScaleTextView effectLabel;
    private ProgressBar loadingBar;
    private ScaleTextView hintLabel;
    private int[] bitmapSize;
    private boolean imageLoaded;
    private ConstraintLayout editMenuLayout;
    private boolean beautyPending;
    private boolean gpuReady;
    private View contentView;
    private ScaleImageView closeButton;
    private ConstraintLayout rootLayout;
    private ScaleImageView frameImage;
    private JPBeautyFragment beautyFragment;
    private PreviewView glView;
    private ScaleGestureDetector scaleDetector;
    private TextView hintText;
    private ConstraintLayout hintLayout;
    private ImageView arrowIcon;
    private CommierceDlg logoManager;
    private CustomHorizontalScrollView effectScrollView;
    private TextView statusText;
    private View overlayView;
    private ConstraintLayout beautyLayout;
    /**
     * The screen starts as SAVED. The beauty and body branch of onClickView shows an extra toast
     * only when this is NEED_SAVE.
     */
    private EditFragment.EditState saveState = EditFragment.EditState.SAVED;
    private boolean hasChanges2 = false;
    private boolean applyOnSave = true;
    private boolean backgroundReady = false;
    private boolean pendingApply = false;
    private boolean menuInitialized = false;
    /**
     * -1 means nothing is selected or pending yet. guideX and pendingIndex are posted as-is in an
     * IntPair, so subscribers can receive -1 for either.
     */
    private int selectedIndex = -1;
    private int guideX = -1;
    private int pendingIndex = -1;
    private boolean gpuLoaded = false;
    /**
     * These stay null until something fills them in, so readers must handle null as well as empty.
     */
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;
    /**
     * Forwards a visibility flag to animateGuideText. Holding it in a field gives a single
     * listener instance that can be passed around and removed later.
     */
    private BooleanCallback toggleListener = new BooleanCallback() {
        @Override
        public void onResult(boolean visible) {
            FragmentEditImage.this.animateGuideText(visible);
        }
    };
    private ActionCallback editListener;
    private ActionListener hideCallback;

    /**
     * Immutable holder for a label and the start and end positions that go with it. The class
     * itself does not check that start is at most end.
     */
    public static class LabelRange {
        private String label;
        private int start;
        private int end;

        public LabelRange(String label, int start, int end) {
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }

    /**
     * Immutable pair of ints. onClickView posts one built from guideX and pendingIndex to the
     * EventBus.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    /**
     * Result of loadImage. Exactly one of these is expected per load. The callers use both
     * branches to hide the loading bar again.
     */
    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }

    public interface ResultCallback {
        void onSuccess();

        void onFailure();
    }

    public interface CompletionListener {
        void onComplete();
    }

    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Central click dispatcher. The guards run in order, and each one drops the click silently.
     * They block clicks while the loading bar is showing, while an animation runs with applyOnSave
     * set, while a GPU sub-editor fragment is open, and before the image or background is ready.
     */
    @Override
    @TargetApi(23)
    public void onClickView(View view) {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (this.animating && this.applyOnSave) {
            return;
        }

        // With gpuReady set, any open beauty or body sub-fragment owns the preview. Clicks here
        // would stack a second editor on top of it, so they are ignored until that fragment
        // closes.
        if (this.gpuReady && (this.getMosaicFragment() != null || this.getFaceLiftFragment() != null || this.getNoseFragment() != null || this.findBlurFragment() != null || this.getEyeFragment() != null || this.findBreastFragment() != null || this.getDarkCircleFragment() != null || this.getSpringFragment() != null || this.getSmileFragment() != null || this.getWaistFragment() != null || this.getPelvisFragment() != null)) {
            return;
        }
        // All three must be false to block. A loaded image, applyOnSave cleared, or a ready
        // background each lets the click through.
        if (!this.imageLoaded && this.applyOnSave && !this.backgroundReady) {
            return;
        }
        // The watermark button is refused with a toast when there are unsaved changes and a logo
        // manager exists. This applies only when the screen came from the album or applyOnSave is
        // off.
        if (view.getId() == 2131296531 && (this.fromAlbum || !this.applyOnSave) && this.logoManager != null && this.hasChanges2) {
            showToast(getContext().getString(2131821475));
            return;
        }

        // Analytics only. It assumes the ripple layout's first child is a TextView. Any exception,
        // including a failed cast, is logged and swallowed so tracking can never stop the click
        // from being handled.
        if (view != null) {
            try {
                if (view instanceof RippleConstraintLayout) {
                    TextView label = (TextView) ((RippleConstraintLayout) view).getChildAt(0);
                    EventTracker.getInstance(this.getActivity()).trackDetail("Edit_Click", label.getText().toString(), "Click", this.fromAlbum ? "album" : "extern");
                    Logger.debug("sendFirebaseAnalytics send success edit click " + label.getText().toString() + " / " + (this.fromAlbum ? "album" : "extern"));
                }
            } catch (Exception e) {
                Logger.debug("sendFirebaseAnalytics error " + e.getLocalizedMessage());
            }
        }

        switch (view.getId()) {
            case 2131296373:
                // The event is posted only when both config flags are false.
                if (!CameraConfig.defaultFlag && !CameraConfig.premiumFlag) {
                    EventBus.getInstance().post(new AdClosedEvent(this.filterController.getCurrentFilterId()));
                }
                break;
            case 2131296382:
                // Most tools need a live thumbnail. When it is null or recycled, the case returns
                // instead of breaking. Nothing follows the switch, so the two exits behave the
                // same.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    // Opening only when the fragment is absent makes a repeated tap a no-op
                    // instead of adding a duplicate fragment.
                    if (this.findAutoBeautyFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "auto");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820641);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_autobeauty", false);
                    }
                    break;
                }
                return;
            case 2131296385:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getEyeFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "eye");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820663);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_eye", false);
                    }
                    break;
                }
                return;
            case 2131296394:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }

                    // Each time the panel opens, the preview gets a fresh shader chain. Brightness
                    // 0, saturation 1, contrast 1 and sharpness 0 are the neutral values, so the
                    // image first shows unchanged.
                    if (!this.isAdjustPanelShown()) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "adjust");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820600);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_adjust", false);
                        // The order in which the simple shaders are added is the order they sit in
                        // the chain. Keep it if the output must stay the same.
                        ShaderFilter cM = new ShaderFilter();
                        cM.addSimpleShader(ShaderFilter.ShaderType.SHARPEN);
                        cM.addSimpleShader(ShaderFilter.ShaderType.BRIGHTENESS);
                        cM.addSimpleShader(ShaderFilter.ShaderType.SATURATION);
                        cM.addSimpleShader(ShaderFilter.ShaderType.CONTRAST);
                        cM.addSimpleShader(ShaderFilter.ShaderType.VIGNETTE);
                        cM.setBrightness(0.0F);
                        cM.setSaturation(1.0F);
                        cM.setContrast(1.0F);
                        cM.setSharpness(0.0F);
                        HueFilter filter2 = new HueFilter();
                        TemperatureFilter filter3 = new TemperatureFilter();
                        this.glView.setShader(new Shader(cM, filter2, filter3));
                        Logger.debug("button color setting : " + (CameraConfig.lastThumbnail != null) + " " + (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()));
                        // The adjusters are created once. On later opens they are rebound to the
                        // new filters, so the sliders always drive the shader currently set on
                        // glView and not one from an earlier session.
                        if (this.brightnessAdjuster == null) {
                            this.brightnessAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.BRIGHTENESS);
                            this.contrastAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.CONTRAST);
                            this.saturationAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.SATURATION);
                            this.sharpenAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.SHARPEN);
                            this.vignetteAdjuster = new FilterAdjuster(cM, ShaderFilter.ShaderType.VIGNETTE);
                            this.hueAdjuster = new FilterAdjuster(filter2);
                            this.temperatureAdjuster = new FilterAdjuster(filter3);
                        } else {
                            this.brightnessAdjuster.setFilter(cM, ShaderFilter.ShaderType.BRIGHTENESS);
                            this.contrastAdjuster.setFilter(cM, ShaderFilter.ShaderType.CONTRAST);
                            this.saturationAdjuster.setFilter(cM, ShaderFilter.ShaderType.SATURATION);
                            this.sharpenAdjuster.setFilter(cM, ShaderFilter.ShaderType.SHARPEN);
                            this.vignetteAdjuster.setFilter(cM, ShaderFilter.ShaderType.VIGNETTE);
                            // Hue and temperature have no shader type of their own, so null is
                            // passed as the type.
                            this.hueAdjuster.setFilter(filter2, null);
                            this.temperatureAdjuster.setFilter(filter3, null);
                        }
                    }
                    break;
                }
                return;
            case 2131296398:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.findCropFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "crop");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820718);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_crop", false);
                    }
                    break;
                }
                return;
            case 2131296402:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getDarkCircleFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "darkcircle");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820721);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_darkcircle", false);
                    }
                    break;
                }
                return;
            case 2131296404:
                this.handleClose(false);
                break;
            case 2131296410:
                // Toggles the edit menu according to its current visibility.
                if (this.editMenuLayout.getVisibility() != View.VISIBLE) {
                    this.setEditMenuVisible(true);
                    break;
                }
                this.setEditMenuVisible(false);
                break;
            case 2131296412:
            case 2131296413:
                // The beauty and body buttons share one path. The clicked id picks the beauty or
                // body variant, both for tracking and for animateBeautyPanel.
                if (this.adjustPanel == null) {
                    return;
                }

                if (this.overlayView != null && this.overlayView.getVisibility() == View.VISIBLE) {
                    return;
                }

                // A tap while the panel is open closes it, without tracking and without showing
                // the loading bar.
                if (this.adjustPanel.getVisibility() == View.VISIBLE) {
                    this.animateBeautyPanel(false, false);
                    break;
                }

                try {
                    EventTracker.getInstance(this.getActivity()).trackEvent(view.getId() == 2131296412 ? "beauty_click" : "body_click", EventTracker.EventType.ACTION);
                } catch (Exception ignored) {
                }

                // The loading bar goes up before the work starts. Because the first guard rejects
                // clicks while it is visible, this also blocks re-entry until it is hidden on
                // success or on failure.
                if (this.loadingBar != null && this.loadingBar.getVisibility() != View.VISIBLE) {
                    this.loadingBar.setVisibility(View.VISIBLE);
                }

                // With a thumbnail, the panel opens at once. Otherwise, the image is loaded first
                // and the same steps run in onLoaded. Both paths restore selectedIndex through
                // dispatchNavigationCode.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    this.showGpuView();
                    this.animateBeautyPanel(true, view.getId() == 2131296412);
                    this.dispatchNavigationCode(this.selectedIndex);
                    if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                        this.loadingBar.setVisibility(View.GONE);
                    }
                } else {
                    if (this.saveState == EditFragment.EditState.NEED_SAVE) {
                        this.showToast(true, this.getString(2131820769));
                    }

                    // Here view is the click parameter captured by the callback. The id is read
                    // again when the load finishes.
                    this.loadImage(new LoadCallback() {
                        @Override
                        public void onLoaded() {
                            FragmentEditImage.this.animateBeautyPanel(true, view.getId() == 2131296412);
                            FragmentEditImage.this.dispatchNavigationCode(FragmentEditImage.this.selectedIndex);
                            if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                // Swaps the two frame animations by stopping the start one and running the stop
                // one. A background that is not an AnimationDrawable throws, and the exception is
                // only printed.
                try {
                    if (this.animViewStart != null) {
                        AnimationDrawable anim = (AnimationDrawable) this.animViewStart.getBackground();
                        if (anim != null && anim.isRunning()) {
                            anim.stop();
                        }
                    }

                    if (this.animViewStop != null) {
                        AnimationDrawable anim = (AnimationDrawable) this.animViewStop.getBackground();
                        if (anim != null && !anim.isRunning()) {
                            anim.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2131296414:
                if (this.getActivity() != null) {
                    ((JPActivity) this.getActivity()).isBackBlocked();
                }
                break;
            case 2131296416:
                this.onEditClick();
                break;
            case 2131296417:
                this.openFilter();
                break;
            case 2131296420:
                Logger.debug("click robin btn_edit_ok");
                // A frame image with any opacity means there is an edit to confirm. Otherwise, OK
                // behaves like the close button. It re-enters onClickView, so all the guards above
                // apply again.
                if (this.frameImage.getAlpha() > 0.0F) {
                    this.confirmEdit();
                    break;
                }
                this.onClickView(this.closeButton);
                break;
            case 2131296421:
                this.showSticker();
                break;
            case 2131296422:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getTiltFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "tilt");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131821435);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_tilt", false);
                    }
                    break;
                }
                return;
            // These two ids set beautyPending and then fall through, so they open the same
            // face-lift tool as the case below.
            case 2131296450:
            case 2131296451:
                this.beautyPending = true;
                // falls through
            case 2131296426:
                this.openFaceLift();
                break;
            case 2131296427:
                this.showFemaleAbsGuide();
                break;
            case 2131296428:
                this.openFemaleBreast();
                break;
            case 2131296452:
                this.openMaleAbs();
                break;
            case 2131296455:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.findBlurFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "mosaic");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131821175);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_mosaic", false);
                    }
                    break;
                }
                return;
            case 2131296459:
                this.showNose();
                break;
            case 2131296463:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    // Opens focus mode only when the panel exists and is not already visible. A
                    // second tap leaves the current focus state alone.
                    ViewGroup group = this.focusPanel;
                    if (group != null && group.getVisibility() != View.VISIBLE) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "focusing");
                        } catch (Exception ignored) {
                        }
                        this.setRippleEnabled(false);
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820845);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.setViewVisible(true, this.focusPanel);
                        this.applyOutfocusFilter();
                        // The initial blur intensity is 30 on the slider.
                        this.intensitySeekBar.setValue(30.0);
                        // radiusRatio is 0.4, and fadeRatio is 0.1 + 0.4 = 0.5. Both fade filters
                        // get the same ratio, so the preview and the other output stay in step. A
                        // render is then requested so the change shows.
                        float radiusRatio = Math.min(0.4F, 0.5F);
                        float fadeRatio = 0.1F + radiusRatio;
                        this.fadeFilter.setFadeRatio(fadeRatio);
                        this.previewFadeFilter.setFadeRatio(fadeRatio);
                        this.glView.requestRender();
                        if (this.drawView != null) {
                            this.drawView.setVisibility(View.VISIBLE);
                            // The draw view is sized to the GL output first and then centred. On a
                            // 1080x1920 view the radius is 1080 * 0.4 = 432 and the centre is
                            // (540, 960). Before layout, the width and height are 0, which gives a
                            // radius of 0 at the origin.
                            this.drawView.setMode(this.glView.getFinalWidth(), this.glView.getFinalHeight());
                            int radius = (int) (Math.min(this.drawView.getWidth(), this.drawView.getHeight()) * radiusRatio);
                            this.drawView.setFadeXY(this.drawView.getWidth() / 2, this.drawView.getHeight() / 2);
                            this.drawView.setFadeRadius(radius);
                        }
                    }
                    break;
                }
                return;
            case 2131296464:
                this.showChestGuide();
                break;
            case 2131296465:
                this.showPelvis();
                break;
            case 2131296482:
                this.startBlemish();
                break;
            case 2131296485:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.glView == null) {
                        return;
                    }
                    if (this.getRotateFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "rotate");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131821272);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_rotate", false);
                    }
                    break;
                }
                return;
            case 2131296489:
                this.revertEdit();
                break;
            case 2131296498:
                this.showBreast();
                break;
            case 2131296499:
                this.handleAction();
                break;
            case 2131296502:
                this.showSkinTone("frag_skintone");
                break;
            case 2131296504:
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    if (this.getSmileFragment() == null) {
                        try {
                            EventTracker.getInstance(this.getContext()).trackEvent("beauty_start", EventTracker.EventType.ACTION, "sub_category", "smile");
                        } catch (Exception ignored) {
                        }
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131821406);
                            this.arrowIcon.setVisibility(View.VISIBLE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }
                        this.showFragment("frag_smile", false);
                    }
                    break;
                }
                return;
            case 2131296505:
                this.enterSkinSmooth2();
                Logger.debug("NAVI_BEAUTY_SOFTENING onClickView enterSkinSmooth()");
                break;
            case 2131296506:
                this.showSpring();
                break;
            case 2131296515:
                // The slider is hidden when the title is on screen and shown otherwise, so the
                // same button toggles it.
                if (titleText != null && titleText.isShown()) {
                    this.setSliderVisible(false);
                } else {
                    this.setSliderVisible(true);
                }
                break;
            case 2131296517:
                if (this.filterController != null) {
                    this.filterController.shuffle();
                }
                break;
            case 2131296530:
                this.showWaist();
                break;
            case 2131296531:
                // Ignored while the logo fragment is already active. Otherwise, it follows the
                // same pattern as the beauty button: load the image if needed, then show the
                // fragment and hide the loading bar.
                if (!this.isLogoFragmentActive()) {

                    if (this.loadingBar != null && this.loadingBar.getVisibility() != View.VISIBLE) {
                        this.loadingBar.setVisibility(View.VISIBLE);
                    }

                    try {
                        EventTracker.getInstance(this.getContext()).trackEvent("edit_start", EventTracker.EventType.ACTION, "sub_category", "watermark");
                    } catch (Exception ignored) {
                    }

                    if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                        if (this.hintLayout != null) {
                            this.hintText.setText(2131820763);
                            this.arrowIcon.setVisibility(View.GONE);
                            this.hintLayout.setVisibility(View.VISIBLE);
                        }

                        this.showFragment("frag_logo", false);
                        if (this.loadingBar != null && this.loadingBar.getVisibility() == View.VISIBLE) {
                            this.loadingBar.setVisibility(View.GONE);
                        }
                    } else {
                        this.loadImage(new LoadCallback() {
                            @Override
                            public void onLoaded() {
                                FragmentEditImage.this.showFragment("frag_logo", false);
                                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailed() {
                                if (FragmentEditImage.this.loadingBar != null && FragmentEditImage.this.loadingBar.getVisibility() == View.VISIBLE) {
                                    FragmentEditImage.this.loadingBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                break;
            case 2131296534:
                this.enterWhitening();
                break;
            case 2131296973:
                // Acts only while the hint's arrow is shown. The guide video depends on which
                // panel is visible, with beautyPanel checked first. With neither panel visible,
                // the guide position and pending index are broadcast instead.
                if (this.arrowIcon != null && this.arrowIcon.getVisibility() == View.VISIBLE) {
                    if (this.beautyPanel != null && this.beautyPanel.getVisibility() == View.VISIBLE) {
                        this.playVideoResource(2131755073, 2131820999);
                        break;
                    }
                    if (this.panel3Layout != null && this.panel3Layout.getVisibility() == View.VISIBLE) {
                        this.playVideoResource(2131755069, 2131820995);
                        break;
                    }
                    // Both values may still be -1 if they were never set.
                    EventBus.getInstance().post(new IntPair(this.guideX, this.pendingIndex));
                }
                break;
            case 2131297001:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }
}
