package com.zenvilin.album.camera.edit;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.beauty.FragmentAutoBeauty;
import com.zenvilin.album.camera.edit.beauty.FragmentBlur;
import com.zenvilin.album.camera.edit.beauty.FragmentDarkCircle;
import com.zenvilin.album.camera.edit.beauty.FragmentEye;
import com.zenvilin.album.camera.edit.beauty.FragmentFaceLift;
import com.zenvilin.album.camera.edit.beauty.FragmentNose;
import com.zenvilin.album.camera.edit.beauty.FragmentSmile;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.body.FragmentAbs;
import com.zenvilin.album.camera.edit.body.FragmentBreast;
import com.zenvilin.album.camera.edit.body.FragmentPelvis;
import com.zenvilin.album.camera.edit.body.FragmentSkintone;
import com.zenvilin.album.camera.edit.body.FragmentSpring;
import com.zenvilin.album.camera.edit.body.FragmentWaist;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.filter.ui.FilterFragment;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.android.sticker.base.SimpleSortListener;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.AppLog.Logger;

/**
 * Editing screen that hosts one child tool at a time; showFragment swaps the child fragments into
 * fixed containers by tag.
 */
public class FragmentEditImage extends EditFragment implements StartPointSeekBar.OnSeekBarChangeListener,
        ImageSaver.SaveCallback {
    private ConstraintLayout rootView;
    private LayoutHelper cropTool;
    private ScaleConstraintLayout scaleLayout;
    private FilterViewModel filterController;
    private ScaleTextView firstToolLabel;
    private ImageView thumbImageView;
    private boolean isDirty;
    private FilterAdjuster firstAdjuster;
    private ScaleTextView secondToolLabel;
    private ScaleTextView thirdToolLabel;
    private FilterAdjuster secondAdjuster;
    private ScaleTextView fourthToolLabel;
    private FilterAdjuster thirdAdjuster;
    private boolean fromAlbum;
    private ScaleTextView fifthToolLabel;
    private FilterAdjuster fourthAdjuster;
    private ScaleTextView sixthToolLabel;
    private ScaleTextView seventhToolLabel;
    private ScaleTextView eighthToolLabel;
    private ScaleTextView ninthToolLabel;
    private ScaleTextView tenthToolLabel;
    private ScaleTextView eleventhToolLabel;
    private float currentRotation;
    private ScaleTextView twelfthToolLabel;
    private ScaleTextView thirteenthToolLabel;
    private ScaleTextView fourteenthToolLabel;
    private ScaleTextView fifteenthToolLabel;
    private ScaleTextView sixteenthToolLabel;
    private ScaleTextView seventeenthToolLabel;
    private ScaleTextView eighteenthToolLabel;
    private boolean autoSaveOnExit;
    private ScaleTextView nineteenthToolLabel;
    private ProgressBar loadingBar;
    private ScaleTextView twentiethToolLabel;
    private ScaleTextView twentyFirstToolLabel;
    private SharedPreferences.Editor editor;
    private ImageSaver imageSaver;
    private ScaleTextView twentySecondToolLabel;
    private ImageView logoView;
    private ThumbnailOption.LogoRenderer logoDrawable;
    private boolean beautyPending;
    private ConstraintLayout bottomBar;
    private View bottomSheet;
    private ConstraintLayout toolLayout;
    private NumberSeekbar valueSeekbar;
    private JPBeautyFragment beautyFragment;
    private PreviewView glView;
    private ScaleImageView zoomButton;
    private View backgroundView;
    private ConstraintLayout bottomLayout;
    private boolean autoBeautyDone;
    private ScaleImageView compareButton;
    private TextView statusText;
    private float currentScale;
    private ConstraintLayout hintLayout;
    private ConstraintLayout controlLayout;
    private ObjectAnimator animator;
    private ConstraintLayout contentLayout;
    private ImageView hintIcon;
    private View coverView;
    private LogoManager logoManager;
    private TextView captionText;
    private CustomHorizontalScrollView toolScrollView;
    private TextView detailText;
    private boolean isAnimating;
    private TextView hintText;
    private CustomHorizontalScrollView secondaryScrollView;
    private View overlayView;
    private ConstraintLayout imageLayout;
    private ConstraintLayout toolMenuLayout;
    private FragmentLogo logoFragment = null;
    private boolean isFlagged = false;
    private float defaultScale = 1.0F;
    private int selectedIndex = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustVisible = false;
    private boolean applyOnSave = true;
    private boolean backgroundReady = false;
    private boolean imageLoaded = false;
    private int pendingIndex = -1;
    private ToggleListener toggleListener = new ToggleListener() {
        @Override
        public void onToggle(boolean enabled) {
            handleToggle(enabled);
        }
    };
    private ActionCallback editListener;

    public interface StateCallback {
        void onStarted();

        void onFinished();
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface DismissCallback {
        void onDismiss();
    }

    /**
     * Opens the editing tool registered under the given fragment tag.
     */
    private void showFragment(String keyTag, boolean showAnimation) {
        // Stops before any transaction or state change when the source bitmap is not usable, so a
        // failed check leaves the screen exactly as it was.
        if (!ensureBitmapValid())
            return;
        FragmentTransaction beginTransaction = getChildFragmentManager()
                .beginTransaction();
        // The edit state is set before the switch, so it changes even for the default branch and
        // for the nose, eye and smile cases when no activity is attached.
        setEditState(EditFragment.EditState.EDIT);
        FragmentSkintone skinToneFragment;
        switch (keyTag) {
            // Both skin tone tags share one fragment class; only "frag_skintone" selects DARKEN,
            // so any other tag reaching this case gets WHITEN.
            case "frag_white_skintone":
            case "frag_skintone":
                Logger.debug("morgan skintone " + keyTag);
                skinToneFragment = FragmentSkintone.newInstance();
                skinToneFragment.setMode(keyTag.equals("frag_skintone")
                        ? FragmentSkintone.BrushMode.DARKEN : FragmentSkintone.BrushMode.WHITEN);
                skinToneFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                        false, null);
                skinToneFragment.setEditCallback(editListener);
                // Skin tone and abs tools go into flColorTempLayout rather than flGlfxLayout, so
                // they do not replace a beauty tool already shown there.
                beginTransaction
                        .replace(R.id.flColorTempLayout,
                                skinToneFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_breast":
                JPBeautyFragment breastFragment = FragmentBreast.newInstance();
                breastFragment
                        .setBitmapWithTag(CameraConfig.lastThumbnail,
                                false, null);
                breastFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flGlfxLayout,
                                breastFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast":
                // The body type is picked by tag; any tag other than the first three that reaches
                // this case, here "frag_female_breast", falls through to FEMALE_BREAST.
                FragmentAbs absFragment = FragmentAbs.newInstance();
                absFragment.setBodyType(keyTag.equals("frag_male_abs") ? FragmentAbs.BodyType.MALE
                        : keyTag.equals("frag_female_abs") ? FragmentAbs.BodyType.FEMALE
                        : keyTag.equals("frag_chest") ? FragmentAbs.BodyType.PECS : FragmentAbs.BodyType.FEMALE_BREAST);
                absFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                        false, null);
                absFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flColorTempLayout,
                                absFragment, keyTag).commitAllowingStateLoss();
                break;
            case "frag_filter":
                // Editing is paused before the filter panel takes over the preview.
                pauseEditing();
                // The filter model is built lazily on first use; on later openings the existing
                // model is told to re-notify its current selection instead of being rebuilt.
                if (filterController == null) {
                    initFilters(-1);
                } else {
                    filterController.notifySelected();
                }
                // The filter panel is not a beauty tool, so the reference is cleared to stop other
                // code from treating the previous beauty fragment as active.
                beautyFragment = null;
                beginTransaction
                        .replace(R.id.fragment_filter, FilterFragment.factory
                                .create(filterController,
                                        new FilterFragment.FilterCallback() {

                                            @Override
                                            public void onNoFilters() {
                                                showToast(true, getString(R.string.fr_pick_filters));
                                                // findFilterFragment is called twice; the null check
                                                // guards only the first call, so the second relies
                                                // on nothing removing the fragment in between.
                                                if (findFilterFragment() != null) {
                                                    findFilterFragment()
                                                            .detachFragment();
                                                }
                                            }

                                            @Override
                                            public void onDismissRequested() {
                                                showToast(getString(R.string.no_more_filters));
                                            }

                                            @Override
                                            public void onSettingsRequested() {
                                            }
                                        }, currentRotation), keyTag).commitAllowingStateLoss();
                setAdjustControlsVisible(true);
                // Hint layout is hidden only if it was inflated; it may be null when the view has
                // not been built.
                if (null != hintLayout) hintLayout.setVisibility(View.GONE);
                break;
            case "frag_facelift":
                JPBeautyFragment faceliftFragment = FragmentFaceLift.newInstance();
                // Facelift is the only tool that receives beautyPending; the flag is consumed here
                // and reset to false below, so a pending request applies to one opening only.
                faceliftFragment.setBitmapWithOptions(CameraConfig.lastThumbnail,
                    false, beautyPending, null);
                faceliftFragment.setToggleListener(toggleListener);
                faceliftFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, faceliftFragment, keyTag)
                    .commitAllowingStateLoss();
                // setRotation is called after commit; commitAllowingStateLoss is asynchronous, so
                // the fragment must accept the rotation before its view exists.
                faceliftFragment.setRotation(currentRotation, 0);
                // Keeping a reference lets the compare and rotation handling reach the active
                // beauty tool; each beauty case overwrites it.
                beautyFragment = faceliftFragment;
                beautyPending = false;
                break;
            case "frag_spring":
                JPBeautyFragment springFragment = FragmentSpring.newInstance();
                springFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                springFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, springFragment, keyTag)
                    .commitAllowingStateLoss();
                springFragment.setRotation(currentRotation, 0);
                beautyFragment = springFragment;
                break;
            case "frag_nose":
                // Nose, eye and smile need the hosting activity cast to ActivityAlbum; with no
                // activity the case does nothing, but the state was already set to EDIT above and
                // beautyFragment keeps its old value.
                if (getActivity() != null) {
                    JPBeautyFragment noseFragment = FragmentNose.create(
                        ((ActivityAlbum) getActivity()).getPreviewHeight() > 0);
                    noseFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    noseFragment.setToggleListener(toggleListener);
                    noseFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, noseFragment, keyTag)
                        .commitAllowingStateLoss();
                    noseFragment.setRotation(currentRotation, 0);
                    beautyFragment = noseFragment;
                }
                break;
            case "frag_eye":
                if (getActivity() != null) {
                    JPBeautyFragment eyeFragment = FragmentEye.newInstance(
                        ((ActivityAlbum) getActivity()).getPreviewHeight() > 0);
                    eyeFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    eyeFragment.setToggleListener(toggleListener);
                    eyeFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, eyeFragment, keyTag)
                        .commitAllowingStateLoss();
                    eyeFragment.setRotation(currentRotation, 0);
                    beautyFragment = eyeFragment;
                }
                break;
            case "frag_blur":
                JPBeautyFragment blurFragment = FragmentBlur.newInstance();
                blurFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                blurFragment.setToggleListener(toggleListener);
                blurFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, blurFragment, keyTag)
                    .commitAllowingStateLoss();
                blurFragment.setRotation(currentRotation, 0);
                beautyFragment = blurFragment;
                break;
            case "frag_darkcircle":
                JPBeautyFragment  darkCircleFragment = FragmentDarkCircle.newInstance();
                darkCircleFragment.setBitmapWithTag(CameraConfig.lastThumbnail, false, null);
                darkCircleFragment.setToggleListener(toggleListener);
                darkCircleFragment.setEditCallback(editListener);

                beginTransaction.replace(R.id.flGlfxLayout,
                        darkCircleFragment, keyTag)
                    .commitAllowingStateLoss();
                darkCircleFragment.setRotation(currentRotation, 0);
                beautyFragment = darkCircleFragment;
                break;
            case "frag_smile":
                if (getActivity() != null) {
                    JPBeautyFragment smileFragment = FragmentSmile.create(
                        ((ActivityAlbum) getActivity()).getPreviewHeight() > 0);
                    smileFragment.setBitmapWithTag(
                        CameraConfig.lastThumbnail, false, null);
                    smileFragment.setToggleListener(toggleListener);
                    smileFragment.setEditCallback(editListener);
                    beginTransaction
                        .replace(R.id.flGlfxLayout, smileFragment, keyTag)
                        .commitAllowingStateLoss();
                    smileFragment.setRotation(currentRotation, 0);
                    beautyFragment = smileFragment;
                }
                break;
            case "frag_waist":
                JPBeautyFragment waistFragment = FragmentWaist.newInstance();
                waistFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                waistFragment.setToggleListener(toggleListener);
                waistFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, waistFragment, keyTag)
                    .commitAllowingStateLoss();
                waistFragment.setRotation(currentRotation, 0);
                beautyFragment = waistFragment;
                break;
            case "frag_pelvis":
                JPBeautyFragment pelvisFragment = FragmentPelvis.newInstance();
                pelvisFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                pelvisFragment.setToggleListener(toggleListener);
                pelvisFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, pelvisFragment, keyTag)
                    .commitAllowingStateLoss();
                pelvisFragment.setRotation(currentRotation, 0);
                beautyFragment = pelvisFragment;
                break;
            // Tilt, crop, rotate and sticker clear beautyFragment because they are not treated as
            // beauty tools, even though some are typed as JPBeautyFragment.
            case "frag_tilt":
                beautyFragment = null;
                JPBeautyFragment tiltFragment = FragmentTilt.newInstance();
                tiltFragment.setSourceBitmap(CameraConfig.lastThumbnail, false);
                tiltFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, tiltFragment, keyTag)
                    .commitAllowingStateLoss();
                tiltFragment.setRotation(currentRotation, 0);
                break;

            case "frag_crop":
                beautyFragment = null;
                // Crop receives the thumbnail twice, once at creation and once as source bitmap;
                // both use the same CameraConfig.lastThumbnail reference.
                JPBeautyFragment cropFragment = FragmentCrop.newInstance(CameraConfig.lastThumbnail);
                cropFragment.setSourceBitmap(CameraConfig.lastThumbnail, false);
                cropFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, cropFragment, keyTag)
                    .commitAllowingStateLoss();
                cropFragment.setRotation(currentRotation, 0);
                break;
            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate rotateFragment = FragmentRotate.newInstance();
                // Rotate works on the GL preview and the saver directly rather than on a bitmap
                // copy.
                rotateFragment.setEditors(glView, imageSaver);
                rotateFragment.setEditCallback(editListener);
                beginTransaction
                        .replace(R.id.flGlfxLayout, rotateFragment, keyTag).commitAllowingStateLoss();
                rotateFragment.setRotation(currentRotation,  0);

                break;

            case "frag_mosaic":
                JPBeautyFragment  mosaicFragment = FragmentMosaic.newInstance();
                mosaicFragment.setSourceBitmap(CameraConfig.lastThumbnail, false);
                mosaicFragment.setToggleListener(toggleListener);
                mosaicFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, mosaicFragment, keyTag)
                    .commitAllowingStateLoss();
                mosaicFragment.setRotation(currentRotation, 0);
                beautyFragment = mosaicFragment;
                break;

            case "frag_autobeauty":
                JPBeautyFragment autoBeautyFragment = FragmentAutoBeauty
                    .newInstance();
                autoBeautyFragment.setBitmapWithTag(CameraConfig.lastThumbnail,
                    false, null);
                autoBeautyFragment.setEditCallback(editListener);
                beginTransaction
                    .replace(R.id.flGlfxLayout, autoBeautyFragment, keyTag)
                    .commitAllowingStateLoss();
                autoBeautyFragment.setRotation(currentRotation, 0);
                beautyFragment = autoBeautyFragment;
                break;
            case "frag_sticker":
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // The sort area spans the full cached screen width and the screen height minus
                // HtmlHelper.pixelHeight; for example a 1080x2340 screen with pixelHeight 120
                // gives a 1080x2220 area.
                Point screenSize = HtmlHelper.cachedPoint;
                stickerFragment.setSortSize(screenSize.x, screenSize.y - HtmlHelper.pixelHeight);
                // The sticker tool is placed in flFeatureLayout, separate from the GL tool
                // container.
                stickerFragment.setContainer(bottomLayout);
                stickerFragment.setSortListener(new SimpleSortListener() {

                    @Override
                    public void onSortStart() {
                        super.onSortStart();
                        showBottomPanel(false);
                    }

                    // When sorting ends the sticker session is over: the dirty flag is cleared and
                    // the fragment reference dropped so a later "frag_sticker" builds a fresh
                    // instance.
                    @Override
                    public void onSortEnd() {
                        super.onSortEnd();
                        isDirty = false;
                        if (stickerFragment != null) stickerFragment = null;
                        showBottomPanel(false);
                        // Without autoSaveOnExit the GPU preview is hidden; with it, the text view
                        // fades in instead.
                        if (!autoSaveOnExit) {
                            hideGpuImage();
                        } else {
                            fadeTextView(true);
                        }
                    }
                });
                beginTransaction
                    .replace(R.id.flFeatureLayout, stickerFragment, keyTag)
                    .commitAllowingStateLoss();

                if (null != hintLayout) hintLayout.setVisibility(View.GONE);
                // Marks the screen dirty while the sticker tool is open; onSortEnd clears it
                // again.
                isDirty = true;
                break;
            case "frag_adjust":
                beautyFragment = null;
                // adjustVisible is reset before a new adjust panel is built and set true only
                // after its listener is attached, so a stale panel never counts as visible.
                adjustVisible = false;
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                this.adjustFragment = new FragmentAdjust();
                this.adjustFragment
                        .setAdjustListener(new FragmentAdjust.AdjustListener() {

                            // Closing the adjust panel restores the tool menu, hides the overlay,
                            // drops the fragment reference, re-enables ripples and reapplies the
                            // default shader, in that order.
                            @Override
                            public void onPanelHidden() {
                                restoreViews();
                                if (toolMenuLayout != null) {
                                    toolMenuLayout.setVisibility(View.VISIBLE);
                                }
                                if (overlayView != null) {
                                    overlayView.setVisibility(View.INVISIBLE);
                                }
                                adjustFragment = null;
                                adjustVisible = false;
                                setRippleEnabled(true);
                                applyDefaultShader();
                                MemoryLogger.logMemory();
                            }

                            // The shouldSave flag is ignored; every change goes through
                            // onBarValueChanged the same way.
                            @Override
                            public void onAdjustValueChanged(
                                    StartPointSeekBar seekBar, int value,
                                    boolean shouldSave) {
                                onBarValueChanged(seekBar, value);
                            }

                            @Override
                            public void onPanelSlide(float slideOffset) {
                            }
                        });
                adjustVisible = true;
                if (overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                }
                // The adjust panel goes into flControlLayout, so it can sit over a GL tool without
                // replacing it.
                beginTransaction
                        .replace(R.id.flControlLayout, adjustFragment, keyTag)
                        .commitAllowingStateLoss();
                break;
            case "frag_logo":
                // A second "frag_logo" request while the logo tool is already active is ignored,
                // so the callbacks below are attached only once per instance.
                if (!isLogoFragmentActive()) {
                    logoFragment = new FragmentLogo();
                    logoFragment.setHeaderView(backgroundView);
                    logoFragment
                            .setDrawableCallback(new FragmentLogo.DrawableCallback() {
                                @Override
                                public void onDrawableSelected(Drawable d) {
                                    // A null drawable clears the logo image and skips sizing,
                                    // margins and the selection-change check.
                                    if (d == null) {
                                        if (logoView != null)
                                            logoView.setImageDrawable(null);
                                        return;
                                    }
                                    if (logoView != null && getContext() != null) {
                                        // The view is first sized to the drawable's bounds; if a
                                        // rendered logo is produced it is resized again to that
                                        // logo's size.
                                        DisplayHelper.setViewSize(d.getBounds().width(),
                                                d.getBounds().height(), logoView);
                                        // Only a LogoRenderer is re-rendered with the DATE style
                                        // at 0.3; for other drawables a logoDrawable from an
                                        // earlier selection, if any, is reused.
                                        if (d instanceof ThumbnailOption.LogoRenderer) {
                                            logoDrawable = new ThumbnailOption(
                                                    getContext())
                                                    .createDrawable(((ThumbnailOption.LogoRenderer) d)
                                                                    .getText(),
                                                            ThumbnailOption.WatermarkStyle
                                                                    .DATE, 0.3f);
                                        }
                                        if (logoDrawable != null) {
                                            DisplayHelper.setViewSize(
                                                    (int) logoDrawable.getTextWidth(),
                                                    (int) logoDrawable
                                                            .getTextHeight(), logoView);
                                            logoView.setVisibility(View.VISIBLE);
                                            logoView.setImageDrawable(logoDrawable);
                                        }
                                        logoView.setAlpha(0.74f);
                                        // Pivot and scale are applied after the next layout,
                                        // because the pivot needs the view's measured height; the
                                        // listener removes itself so it runs once.
                                        logoView
                                                .getViewTreeObserver()
                                                .addOnGlobalLayoutListener(
                                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                                            @Override
                                                            public void onGlobalLayout() {
                                                                if (logoView != null) {
                                                                    // Pivot at the bottom-left corner makes scaling grow
                                                                    // up and to the right, keeping the logo anchored to
                                                                    // its corner.
                                                                    logoView.setPivotX(0);
                                                                    logoView.setPivotY(logoView.getHeight());
                                                                    logoView.setScaleX(defaultScale);
                                                                    logoView.setScaleY(defaultScale);
                                                                    if (logoView
                                                                            .getViewTreeObserver()
                                                                            .isAlive()) {
                                                                        // removeOnGlobalLayoutListener exists from API 16;
                                                                        // older versions use the deprecated
                                                                        // removeGlobalOnLayoutListener.
                                                                        if (Build.VERSION.SDK_INT >= 16) {
                                                                            logoView.getViewTreeObserver()
                                                                                    .removeOnGlobalLayoutListener(this);
                                                                        } else {
                                                                            @SuppressWarnings("deprecation")
                                                                            ViewTreeObserver observer = logoView
                                                                                    .getViewTreeObserver();
                                                                            observer.removeGlobalOnLayoutListener(this);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                    }
                                    // Margins derive from currentScale: left equals the scale
                                    // truncated to int and bottom is twice it, so a scale of 12.6
                                    // gives left 12 and bottom 25.
                                    DisplayHelper.setViewMargins((int) currentScale, 0, 0,
                                            (int) (currentScale * 2.0F), logoView);
                                    // A different selection in the logo tool than the one stored
                                    // here marks the logo as changed.
                                    if (logoFragment != null
                                            && selectedIndex != logoFragment
                                            .getSelectedIndex())
                                        isAnimating = true;
                                }
                            });
                    logoFragment
                            .setStartCallback(new FragmentLogo.StartCallback() {
                                @Override
                                public void onStart() {
                                    // The image is zoomed to twice its size when the logo tool
                                    // starts.
                                    cropTool.scaleTo(2.0F);
                                    // Vertical offset that keeps the image above the bottom bar
                                    int top = 0;
                                    if (HtmlHelper.cachedPoint != null && null != bottomBar)
                                        top = (int) (logoFragment.getRootY()
                                                - CameraConfig.toolbarHeight - CameraConfig.bottomMarginPx
                                                - bottomBar.getHeight());
                                    if (getActivity() != null) {
                                        FragmentAlbumDetail detailFragment = (FragmentAlbumDetail) getActivity()
                                                .getSupportFragmentManager()
                                                .findFragmentByTag("frag_album_detail");
                                        // The album pager, the GL preview and the image layout are
                                        // all moved to the same top over 250 ms so they stay
                                        // aligned.
                                        if (detailFragment != null && detailFragment.getViewPager() != null) {
                                            detailFragment
                                                    .getViewPager()
                                                    .animate()
                                                    .y(top)
                                                    .setDuration(250)
                                                    .start();
                                        }
                                    }

                                    if (null != glView)
                                        ((View) glView).animate().y(top).setDuration(250)
                                                .start();
                                    if (null != imageLayout)
                                        imageLayout.animate().y(top).setDuration(250)
                                                .start();
                                    Bitmap thumbnail = CameraConfig.lastThumbnail;
                                    // Layout is skipped for a missing or recycled thumbnail, since
                                    // reading its size would fail.
                                    if (null != thumbnail && !thumbnail.isRecycled())
                                        layoutLogoIfAttached(CameraConfig.lastThumbnail.getWidth(),
                                                CameraConfig.lastThumbnail.getHeight(),
                                                false,
                                                false);

                                    if (logoManager != null
                                            && logoManager.getSaveInfo() != null) {
                                        LogoManager.SaveInfo info = logoManager.getSaveInfo();
                                        if (logoFragment != null && info != null) {
                                            // For album images, or when applyOnSave is false, the
                                            // attached state comes from the saved info; a tagged
                                            // image hides the live logo view.
                                            if (fromAlbum
                                                    || !applyOnSave) {
                                                logoFragment.setAttached(info
                                                        .isTagged());
                                                if (info.isTagged()
                                                        && logoView != null)
                                                    logoView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                        if (logoFragment != null && info != null
                                                && getContext() != null) {
                                            // Because && binds tighter than ||, this is true
                                            // whenever selectedIndex >= 0, or when smile shutter
                                            // is on, an index is set and the info is untagged.
                                            if (CameraConfig.smileShutter
                                                    && selectedIndex != -1
                                                    && !info.isTagged()
                                                    || selectedIndex >= 0) {
                                                isAnimating = true;
                                            }
                                            boolean logoChanged = isAnimating;
                                        }
                                    }
                                    if (hintIcon != null)
                                        hintIcon.setVisibility(View.GONE);
                                    // Records that the logo tool has been opened so the first-use
                                    // hint is not shown again.
                                    if (editor != null)
                                        editor.putBoolean("isFirstLogo", false)
                                                .apply();
                                    isFlagged = true;
                                    if (loadingBar != null)
                                        loadingBar.setVisibility(View.GONE);
                                }
                            });
                    // For fresh camera captures saved with the logo applied, the logo starts off
                    // unless smile shutter is on and a camera id is set.
                    if (!fromAlbum && applyOnSave) {
                        logoFragment.setOff(!CameraConfig.smileShutter || CameraConfig.cameraId <= -1);
                    }
                    logoFragment.setSelectedIndex(selectedIndex);
                    // The output URI path is preferred; the crop path is used only when no output
                    // URI exists.
                    logoFragment.setPath(CameraConfig.outputUri != null ? CameraConfig.outputUri
                            .getPath() : CameraConfig.cropPath);
                    logoFragment
                            .setActionCallback(new FragmentLogo.ActionCallback() {
                                @Override
                                public void onAction() {
                                    // Any action in the logo tool clears the flag set when the
                                    // tool started.
                                    isFlagged = false;
                                }
                            });
                    beginTransaction
                            .replace(R.id.flGlfxLayout, logoFragment, keyTag)
                            .commitAllowingStateLoss();
                }
                break;
            default:
                break;
        }
    }
}
