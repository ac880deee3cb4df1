package com.zenvilin.album.camera.edit;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.zenvilin.album.camera.edit.beauty.FragmentDarkCircle;
import com.zenvilin.album.camera.edit.beauty.FragmentEye;
import com.zenvilin.album.camera.edit.beauty.FragmentFaceLift;
import com.zenvilin.album.camera.edit.beauty.FragmentNose;
import com.zenvilin.album.camera.edit.beauty.FragmentSmile;
import com.zenvilin.album.camera.edit.beauty.JPBeautyFragment;
import com.zenvilin.album.camera.edit.body.FragmentAbs;
import com.zenvilin.album.camera.edit.body.FragmentPelvis;
import com.zenvilin.album.camera.edit.body.FragmentSkintone;
import com.zenvilin.album.camera.edit.body.FragmentSpring;
import com.zenvilin.album.camera.edit.body.FragmentWaist;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.event.AdDisplayEvent;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.ScaleConstraintLayout;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;

import java.io.File;

/**
 * 이미지 편집 프래그먼트
 */
public class FragmentEditImage extends EditFragment
        implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {

    private View contentView;

    private PreviewView glView;

    private ImageView animViewStart, animViewStop;

    private boolean bitmapApplied;

    private LogoManager logoManager;

    private JPBeautyFragment beautyFragment;

    private String currentTag;

    private boolean isLocked;

    private float startOffset;

    private boolean animating;

    private boolean backgroundReady;

    private boolean filterActive = false;

    private EditState saveState = EditState.SAVED;

    private float currentRotation;

    private FragmentAdjust adjustFragment = null;

    // ===== 버튼들 (ScaleImageView) =====
    private ScaleImageView cancelButton, confirmButton, flipButton;
    private ScaleImageView undoButton;
    private ScaleImageView cropButton;

    private boolean gpuReady;

    // ===== 설정 및 상태 =====
    private boolean fromAlbum;

    // ===== 패널들 =====
    private ConstraintLayout toolPanel;
    private ConstraintLayout bottomPanel;

    private ScaleConstraintLayout zoomLayout;
    private ScaleConstraintLayout bottomToolsLayout;

    private NumberSeekbar intensitySeekbar;
    private TextView titleText;
    private ConstraintLayout adjustPanel, adjustPanel3;
    private boolean applyOnSave = true;

    public DismissCallback closeListener;

    private EditStateListener editListener2;

    // ===== UI 텍스트들 (ScaleTextView) =====
    private ScaleTextView bottomLabel, bottomLabelFirst, menuText5, menuText7, menuText9, bodyTab;
    private ScaleTextView bulgeEyeTab, autoBeautyTab, menuText15;
    private ScaleTextView bottomLabelSecond, bottomLabelThird, bottomLabelFourth, bottomLabelFifth;
    private ScaleTextView bottomLabelSixth, bottomLabelSeventh, hintLabel;
    private ScaleTextView femaleAbsTabAlt, bottomLabelEighth, bottomLabelNinth, bottomLabelTenth;

    private ScaleTextView bottomLabelEleventh;
    private ScaleTextView bottomLabelTwelfth, bottomLabelThirteenth;
    private ScaleTextView bottomLabelFifteenth, bottomLabelSixteenth;
    private ScaleTextView centerLabel;

    private ScaleTextView panelLabelFirst, panelLabelSecond, panelLabelThird, panelLabelFourth, panelLabelFifth, panelLabelSixth;

    private boolean autoSaveOnExit;

    // 상태 리스너
    private ActionListener hideCallback;
    private Animation fadeInAnim, fadeOutAnim;
    private boolean hasChanges;
    private ProgressBar loadingBar;
    private ConstraintLayout editMenuLayout;

    /**
     * Boolean 결과 콜백
     */
    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface DismissCallback {
        void onDone();
    }

    /**
     * 편집 상태 리스너
     */
    public interface EditStateListener {
        void onCompleted();

        void onCancelled();
    }


    /**
     * Rotates every on-screen control and each attached child tool fragment to the given angle.
     * The angle is stored first, so currentRotation holds the latest requested value even if a
     * later step throws. Child fragments receive the angle truncated to int, e.g. 89.7 becomes 89.
     */
    public void rotateAllViews(final float angle, final boolean shouldAnimate) {
        currentRotation = angle;

        if (findFilterFragment() != null) {

            findFilterFragment().updateRotation(angle);

        }

        // Duration is 0 for an immediate rotation, or 250 ms when shouldAnimate is true.
        int rotateDuration = 0;

        if (shouldAnimate) {
            rotateDuration = 250;
        }

        // The start and stop animation views rotate only while visible; a hidden one keeps its
        // previous rotation.
        if (animViewStart != null && animViewStart.getVisibility() == View.VISIBLE) {
            animViewStart.animate().setDuration(rotateDuration).rotation(angle);
        }
        if (animViewStop != null && animViewStop.getVisibility() == View.VISIBLE) {
            animViewStop.animate().setDuration(rotateDuration).rotation(angle);
        }
        if (bottomLabelTwelfth != null) bottomLabelTwelfth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelFifteenth != null) bottomLabelFifteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelSixteenth != null) bottomLabelSixteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bottomLabelThirteenth != null) bottomLabelThirteenth.animate().setDuration(rotateDuration).rotation(angle);
        if (bodyTab != null) bodyTab.animate().setDuration(rotateDuration).rotation(angle);
        if (flipButton != null) flipButton.animate().setDuration(rotateDuration).rotation(angle);
        if (cancelButton != null) cancelButton.animate().setDuration(rotateDuration).rotation(angle);
        if (cropButton != null) cropButton.animate().setDuration(rotateDuration).rotation(angle);

        // 보이지 않는 패널은 애니메이션 없이 바로 회전
        if (adjustPanel3 != null) {
            // A hidden panel gets duration 0 so its labels snap to the new angle at once; when it
            // becomes visible it already matches the screen orientation without a visible spin.
            int panelDuration = adjustPanel3.getVisibility() == View.VISIBLE ? rotateDuration : 0;
            // Any failure while rotating these labels is caught and printed, so one missing view
            // stops only the remaining labels in this group, not the rest of the rotation.
            try {
                panelLabelFirst.animate().setDuration(panelDuration).rotation(angle);
                panelLabelFirst.animate().setDuration(panelDuration).rotation(angle);
                panelLabelSecond.animate().setDuration(panelDuration).rotation(angle);
                panelLabelThird.animate().setDuration(panelDuration).rotation(angle);
                panelLabelFourth.animate().setDuration(panelDuration).rotation(angle);
                panelLabelFifth.animate().setDuration(panelDuration).rotation(angle);
                panelLabelSixth.animate().setDuration(panelDuration).rotation(angle);
                centerLabel.animate().setDuration(panelDuration).rotation(angle);


            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }
        if (adjustPanel != null) {
            int panelDuration = adjustPanel.getVisibility() == View.VISIBLE ? rotateDuration : 0;
            try {
                bottomLabel.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFirst.animate().setDuration(panelDuration).rotation(angle);
                menuText5.animate().setDuration(panelDuration).rotation(angle);
                menuText7.animate().setDuration(panelDuration).rotation(angle);
                menuText9.animate().setDuration(panelDuration).rotation(angle);
                bulgeEyeTab.animate().setDuration(panelDuration).rotation(angle);
                autoBeautyTab.animate().setDuration(panelDuration).rotation(angle);
                menuText15.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSecond.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelThird.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFourth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelFifth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSixth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelSeventh.animate().setDuration(panelDuration).rotation(angle);
                hintLabel.animate().setDuration(panelDuration).rotation(angle);
                femaleAbsTabAlt.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelEighth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelNinth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelTenth.animate().setDuration(panelDuration).rotation(angle);
                bottomLabelEleventh.animate().setDuration(panelDuration).rotation(angle);


            } catch (Exception ex) {

                ex.printStackTrace();

            }
        }

        if (getFaceLiftFragment() != null) {
            getFaceLiftFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getSpringFragment() != null) {
            getSpringFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getNoseFragment() != null) {
            getNoseFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getEyeFragment() != null) {
            getEyeFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getBlurFragment() != null) {
            getBlurFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getDarkCircleFragment() != null) {
            getDarkCircleFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getSmileFragment() != null) {
            getSmileFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getWaistFragment() != null) {
            getWaistFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getPelvisFragment() != null) {
            getPelvisFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getTiltFragment() != null) {
            getTiltFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getCropFragment() != null) {
            getCropFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getRotateFragment() != null) {
            getRotateFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getMosaicFragment() != null) {
            getMosaicFragment().rotateTo((int) angle, rotateDuration);
        }
        if (getAutoBeautyFragment() != null) {
            getAutoBeautyFragment().rotateTo((int) angle, rotateDuration);
        }
        // The adjust fragment is rotated only while its panel is shown.
        if (isAdjustPanelShown()) {
            adjustFragment.onRotate((int) angle, rotateDuration);
        }

    }

    /**
     * Child tool fragments are looked up by tag in the child fragment manager; each returns null
     * when the fragment is not ready or no fragment with that tag is attached, so callers must
     * null-check.
     */
    public FragmentDarkCircle getDarkCircleFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");

    }

    public void setAutoApplied(boolean autoApplied) {

        this.gpuReady = autoApplied;

    }

    public FragmentEye getEyeFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");

    }

    public void setEditStateListener(EditStateListener listener) {

        this.editListener2 = listener;

    }

    public FragmentFaceLift getFaceLiftFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");

    }

    public void setStartOffset(float startOffset) {

        this.startOffset = startOffset;

    }

    public FragmentAbs getFemaleAbsFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");

    }

    public void setLogoVisibleOnLoad(boolean show) {

        this.applyOnSave = show;

    }

    public FragmentAbs getFemaleBreastFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");

    }

    public void setSliderVisible(boolean visible) {
        if (!visible) {
            titleText.setVisibility(View.GONE);
            intensitySeekbar.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            intensitySeekbar.setVisibility(View.VISIBLE);
        }
    }

    public FragmentAbs getMaleAbsFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");

    }

    public FragmentMosaic getMosaicFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");

    }

    public void showEditBars() {

        if (editMenuLayout != null) {
            editMenuLayout.setVisibility(View.VISIBLE);
        }

        if (toolPanel != null) {
            toolPanel.setVisibility(View.VISIBLE);
        }

    }

    public FragmentNose getNoseFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");

    }

    public ActionListener getStateController() {
        return hideCallback;
    }

    /**
     * Detaching and hiding reset the same fields: unsaved changes, auto-save, the global grid flag
     * and the close listener, before the base class runs.
     */
    @Override
    public void detachFragment() {

        hasChanges = false;

        if (adjustPanel != null) {
            adjustPanel.setVisibility(View.INVISIBLE);
        }

        autoSaveOnExit = false;
        CameraConfig.gridEnabled = false;
        closeListener = null;

        super.detachFragment();

    }

    /**
     * Once the file is saved, the shared last thumbnail is recycled if still live and the hosting
     * activity is finished; if the fragment is no longer attached to an activity nothing happens.
     */
    @Override
    public void onFileSaved(Uri uri, boolean needClose) {

        AppLog.Logger.debug("morgan");

        AppLog.Logger.debug("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + needClose);

        if (getActivity() == null) {
            return;
        }

        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
            CameraConfig.lastThumbnail.recycle();
        }
        MemoryLogger.logMemory();

        getActivity().finish();

    }

    public FragmentPelvis getPelvisFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");

    }

    /**
     * Fades the edit menu in or out over 250 ms. The animating flag blocks a new request while one
     * fade runs, so a request made mid-fade is dropped rather than queued.
     */
    protected void setEditMenuVisible(final boolean show) {
        AppLog.Logger.debug("FragmentEditImage showEditMenu " + show);

        if (show) {
            if (!animating) {
                editMenuLayout.setVisibility(View.VISIBLE);

                // The fade-in animation is created lazily and reused. It is loaded only when an
                // activity exists, so a first call with no activity leaves fadeInAnim null for the
                // listener call below.
                if (fadeInAnim == null && getActivity() != null) {
                    fadeInAnim = AnimationUtils.loadAnimation(getActivity(), 2130772034);
                    fadeInAnim.setDuration(250);
                }
                fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        editMenuLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set again at the end in case another change hid the menu
                        // during the fade.
                        editMenuLayout.setVisibility(View.VISIBLE);
                        AppLog.Logger.debug("SHOW EDIT ANI SHOE END");
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                editMenuLayout.clearAnimation();
                editMenuLayout.startAnimation(fadeInAnim);
            }
        } else {
            if (getActivity() != null) {
                if (!animating) {
                    if (fadeOutAnim == null) {
                        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), 2130772029);
                        fadeOutAnim.setDuration(250);
                    }
                    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                            editMenuLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    editMenuLayout.clearAnimation();
                    editMenuLayout.startAnimation(fadeOutAnim);
                }
            } else {
                animating = false;
                if (editMenuLayout != null) {
                    editMenuLayout.clearAnimation();
                    editMenuLayout.setVisibility(View.GONE);
                }

            }
        }
    }

    public void setEditState(EditState state) {
        if (state == null) {
            return;
        }
        // UI changes are applied only once the layout is complete; before that only saveState is
        // recorded, so a state set early changes no views.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED:
                    showBottomPanel(false);
                    fadeTextView(false);
                    break;
                case NEED_SAVE:
                    showBottomPanel(false);
                    fadeTextView(true);
                    break;
                case EDIT:
                    showBottomPanel(true);
                    fadeTextView(false);
                    break;
                default:
                    break;
            }
        }

        // NEED_SAVE 상태는 EDIT 로 덮어쓰지 않음
        if (state != EditState.EDIT || this.saveState != EditState.NEED_SAVE) {
            this.saveState = state;
        }
    }


    public FragmentRotate getRotateFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");

    }

    /**
     * The skin tone tool may be registered under either of two tags; the first tag is tried, then
     * the second.
     */
    public FragmentSkintone getSkintoneFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        FragmentSkintone fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");

        if (fragmentSkintone == null) {
            fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }

        return fragmentSkintone;

    }

    public FragmentSmile getSmileFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");

    }

    protected void hideOverlay() {

        contentView.setVisibility(View.INVISIBLE);

    }

    /**
     * Hiding the controls also hides the slider and resets its value to 0 without notifying
     * listeners, so the next tool starts from zero.
     */
    public void setAdjustControlsVisible(boolean visible) {
        if (visible) {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.VISIBLE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            if (undoButton != null) {
                undoButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
            if (confirmButton != null) {
                confirmButton.setVisibility(View.GONE);
            }
            if (undoButton != null) {
                undoButton.setVisibility(View.GONE);
            }
            setSliderVisible(false);

            intensitySeekbar.setValue(0.0, false);
        }

    }

    @Override
    public void hideFragment() {

        hasChanges = false;

        if (adjustPanel != null) {
            adjustPanel.setVisibility(View.INVISIBLE);
        }

        autoSaveOnExit = false;
        CameraConfig.gridEnabled = false;
        closeListener = null;

        super.hideFragment();

    }


    public FragmentSpring getSpringFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");

    }

    public void refreshContent() {

        // When the layout is not ready or the fragment is hidden, nothing is refreshed and
        // isLocked is set instead; the refresh work is skipped entirely in those cases.
        if (!mIsLayoutComplete) {
            isLocked = true;
            return;
        }

        if (isHidden()) {
            isLocked = true;
            return;
        }
        // 무조건 초기화
        resetSeekBarThumbs();
        resetEditState();

        // The image is loaded or pending navigation applied only for album sources with a current
        // tag; backgroundReady decides between a fresh default load and applying the pending
        // navigation.
        if (fromAlbum) {

            if (currentTag != null) {

                if (!backgroundReady) {
                    loadImageDefault();
                } else {
                    applyPendingNavigation();
                }

            }
        }

        updateToolViews();

        if (getContext() != null) {


            logoManager = LogoManager.getInstance(getContext());
            logoManager.refreshDate();

            // The logo save info is loaded only for album sources or when applyOnSave is false;
            // filterActive then follows the manager's tagged flag, and the preview is refreshed
            // inside the callback, after loading finishes.
            if (fromAlbum || !applyOnSave) {

                if (logoManager != null)
                    logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {

                        @Override
                        public void onFinish() {

                            if (!logoManager.isTagged()) {
                                filterActive = false;
                            } else {
                                filterActive = true;
                            }

                            refreshPreview();

                        }
                    });

            }

        }

    }

    public FragmentTilt getTiltFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");

    }

    /**
     * Reads only the image bounds without decoding pixels. It returns true when either side is
     * exactly 512 pixels, e.g. 512x900 or 300x512.
     */
    protected boolean isSize512Image(String originPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originPath, options);

        return options.outWidth == 512 || options.outHeight == 512;
    }

    public FragmentWaist getWaistFragment() {

        if (!isFragmentReady()) {
            return null;
        }

        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");

    }

    protected void initClickListeners() {

        // Taps are ignored while a filter fragment is open, while loading is shown before the
        // background is ready, or when the fragment has no activity.
        zoomLayout.setOnClickListener(view -> {

            if (findFilterFragment() != null) {
                return;
            }

            if(loadingBar != null && loadingBar.getVisibility() == View.VISIBLE && !backgroundReady) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            EventBus.getInstance().post(new AdDisplayEvent(-1, () -> {


            }));


        });

        bottomToolsLayout.setOnClickListener(view -> {

            if (findFilterFragment() != null) {
                return;
            }

            if(loadingBar != null && loadingBar.getVisibility() == View.VISIBLE && !backgroundReady) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            EventBus.getInstance().post(new AdDisplayEvent(-1, () -> {


            }));

        });

        // Both layouts play an endless reversing Tada effect; any failure while starting it is
        // caught and printed, so the click listeners set above stay in place.
        try {
            YoYo.with(Techniques.Tada)
                    .duration(1200)
                    .repeat(YoYo.INFINITE)
                    .repeatMode(YoYo.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(bottomToolsLayout);


            YoYo.with(Techniques.Tada)
                    .duration(1200)
                    .repeat(YoYo.INFINITE)
                    .repeatMode(YoYo.REVERSE)
                    .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(new AccelerateDecelerateInterpolator())
                    .playOn(zoomLayout);

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }


    /**
     * For album sources the preview is made fully transparent and bitmapApplied is cleared.
     */
    public void fadeOutLogo() {

        if (fromAlbum) {
            if (glView != null) {
                bitmapApplied = false;
                ((View) glView).setAlpha(0.0F);
            }
        }

    }

}
