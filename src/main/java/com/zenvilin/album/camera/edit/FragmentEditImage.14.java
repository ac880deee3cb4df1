package com.zenvilin.album.camera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.edit.logo.FragmentLogo;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.edit.sticker.FragmentStickerEdit;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.gallery.FragmentAlbumDetail;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.android.engine.filter.BaseFilter;
import com.zenvilin.android.engine.filter.Shader;
import com.zenvilin.android.engine.view.GLTextureBase;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.MemoryLogger;

public class FragmentEditImage extends EditFragment
        implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private static final int ANI_DUARATION = 250;
    private static final String FRAG_ALBUM_DETAIL = "frag_album_detail";
    private static final String FRAG_FILTER = "frag_filter";
    private boolean animating;


    private View overlayView;
    private View contentView;

    private boolean fromAlbum;
    private boolean autoSaveOnExit;

    private EditStateListener editListener2;

    private boolean gpuReady;
    private ConstraintLayout rootView;
    private ProgressBar loadingBar;
    private TextView statusText;
    private ConstraintLayout adjustPanel3;
    private PreviewView glView;
    private ScaleTextView hintText2;
    private ConstraintLayout adjustPanel;
    private CustomHorizontalScrollView toolScroll;
    private ConstraintLayout toolPanel;
    private ConstraintLayout adjustPanel2;
    private ConstraintLayout panel3Layout;
    private ConstraintLayout hintLayout;
    private ConstraintLayout bottomBar;
    private ConstraintLayout menuContainer;
    private ConstraintLayout editMenuLayout;
    private ConstraintLayout beautyLayout;

    private ConstraintLayout beautyPanel;
    private ImageView animViewStart;
    private ImageView animViewStop;
    private ImageView logoView;
    private ScaleTextView bottomLabelSeventh;
    private ScaleTextView hintLabel;
    private FragmentLogo logoFragment = null;
    private boolean isFlagged = false;
    private int logoIndex = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private ScaleTextView hintText;
    private Animation pendingAnimation;
    private PointF logoOffset;
    private boolean applyOnSave = true;
    private boolean backgroundReady = false;
    private LogoManager logoManager;
    private boolean editFlag = false;
    private int selectedIndex = -1;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private boolean albumReturnPending;
    private boolean bitmapApplied;
    private FilterViewModel filterController;
    private boolean actionInProgress = false;
    private boolean gpuLoaded = false;

    public interface EditStateListener {
        void onCompleted();

        void onCancelled();
    }

    public interface ReadyCallback {
        void onReady();


    }

    /**
     * Releases the preview's GL resources. It does nothing when the preview view was never bound.
     */
    public void releaseGpuImage() {
        if (this.glView != null) {
            AppLog.Logger.log("kang gpuimage releaseGPUImage");
            this.glView.release();
        }
    }

    /**
     * Fades out the edit menu and bottom bar while shrinking the tool panel.
     *
     * @param readyCallback callback run after the animation ends.
     */
    public void hideEditUi(final ReadyCallback readyCallback) {
        AppLog.Logger.log("FragmentEditImage hideUI");
        if (animating) {
            return;
        }

        // Both faded views are required. If either is missing, no animation runs and the callback
        // is never invoked.
        if (this.editMenuLayout == null || this.bottomBar == null) return;
        // Clearing earlier view animations first keeps an old one from overriding the alpha this
        // set drives.
        this.editMenuLayout.clearAnimation();
        bottomBar.clearAnimation();

        ObjectAnimator menuAnim = ObjectAnimator.ofFloat(this.editMenuLayout, View.ALPHA, 1, 0);
        ObjectAnimator bottomBarAnim = ObjectAnimator.ofFloat(this.bottomBar, View.ALPHA, 1, 0);
        // Animates the tool panel height toward half of pixelHeight. For example, a pixelHeight of
        // 1920 ends the panel at 960 px.
        ValueAnimator heightAnim = ValueAnimator.ofFloat(HtmlHelper.orientation, HtmlHelper.pixelHeight
                 / 2);
        heightAnim.addUpdateListener(valueAnimator -> {
            float val = (float) valueAnimator.getAnimatedValue();
            if (toolPanel != null) {
                ViewGroup.LayoutParams lp = (ConstraintLayout.LayoutParams) toolPanel.getLayoutParams();
                // The height is truncated to whole pixels on every frame because layout params
                // take an int.
                lp.height = (int) val;
                toolPanel.setLayoutParams(lp);
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANI_DUARATION);

        // All three animators share the 250 ms duration set on the set, so the fade and the resize
        // finish together.
        set.playTogether(menuAnim, bottomBarAnim, heightAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Listeners are dropped so this end handler cannot run a second time if the set is
                // reused or restarted.
                animation.removeAllListeners();

                if (adjustPanel != null) {
                    adjustPanel.clearAnimation();

                }

                if (contentView != null) {
                    contentView.clearAnimation();
                    // The content is made INVISIBLE rather than GONE, so it keeps its layout space
                    // for when restoreViews shows it again.
                    contentView.setVisibility(View.INVISIBLE);

                }

                // The callback runs before the animating flag is cleared. A hideEditUi call made
                // from inside it is therefore still ignored.
                if (readyCallback != null) {
                    readyCallback.onReady();
                }
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }
        });

        set.start();
    }

    /**
     * This only acts when the editor was opened from the album; otherwise it does nothing. It
     * reports completion, resets the loaded-image flags and hides the preview by alpha.
     */
    public void hideGpuImage() {
        if (fromAlbum) {
            if (glView != null) {
                AppLog.Logger.log("kang gpuimage gone");

                // The shared thumbnail is recycled only if it is still live, because recycling
                // twice is not allowed.
                if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                    CameraConfig.lastThumbnail.recycle();
                }

                if (editListener2 != null) {
                    this.editListener2.onCompleted();
                }

                // The flags are cleared before the image is reset, so state checks made during the
                // reset see the unloaded state.
                bitmapApplied = false;
                gpuLoaded = false;
                ((GLTextureBase) this.glView).resetImage2();
                ((View) glView).setAlpha(0.0f);

                // The state is marked SAVED only while the hint text is on screen.
                if (hintText2 != null) {
                    if (hintText2.getVisibility() == View.VISIBLE)
                        setEditState(EditFragment.SaveState.SAVED);
                }
            }
        }
    }

    /**
     * Brings the main content back and hides the overlay. Every sub-tool exit path in
     * onBackPressed calls this before re-showing its parent panel.
     */
    protected void restoreViews() {
        if (contentView != null) {
            contentView.clearAnimation();
            contentView.setVisibility(View.VISIBLE);
        }

        if (overlayView != null) {
            overlayView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.Logger.log("");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code 1003 paired with result 2002 reloads filters. Any other result is
        // left to the superclass.
        if (requestCode == 1003 && resultCode == 2002) {
            // The filter controller is dropped first so that initFilters builds a fresh one for
            // the returned id.
            filterController = null;

            // If the intent carries no "filterId", -1 is passed to initFilters.
            initFilters(data.getIntExtra("filterId", -1));
            showFragment(FRAG_FILTER, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppLog.Logger.log("");
    }

    /**
     * Returns true when back is consumed here. The checks are ordered: a blocking condition
     * returns early, and after that the first visible panel or active tool in the chain below
     * decides what closes.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = super.onBackPressed();
        boolean needNotify = true;
        if (handled) {
            return true;
        }


        if (!handled) {
            // An open sub-menu is closed first, showing the apps container again, and nothing else
            // is affected.
            if (isSubMenuShown()) {
                View appsContainer = this.rootView.findViewById(R.id.apps_container);
                ViewGroup whiteDepthContainer = null;


                whiteDepthContainer = (ConstraintLayout) this.rootView.findViewById(R.id.layout_white_depth_container_parent);
                if (whiteDepthContainer != null) {
                    whiteDepthContainer.setVisibility(View.GONE);
                }


                if (appsContainer != null) {
                    appsContainer.setVisibility(View.VISIBLE);
                }

                if (this.menuContainer != null) {
                    this.menuContainer.setVisibility(View.GONE);
                }
                return true;


            }

            // When a return to the album is pending, the edit session is cleared and the fragment
            // detached. Returning false lets the host continue the back navigation.
            if (applyOnSave) {
                if (albumReturnPending) {
                    clearEditSession();
                    detachFragment();
                    albumReturnPending = false;
                    return false;
                }
            }

            // Back is swallowed while the loading bar is visible, so a running operation is not
            // interrupted.
            if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                return true;
            }

            // Back is ignored while a body or face tool is still open.
            if (gpuReady) {
                if (getMosaicFragment() != null
                        || getFaceLiftFragment() != null
                        || getNoseFragment() != null
                        || findBlurFragment() != null
                        || getEyeFragment() != null
                        || getDarkCircleFragment() != null
                        || getSpringFragment() != null
                        || getSmileFragment() != null
                        || getWaistFragment() != null
                        || getPelvisFragment() != null
                        || findBreastFragment() != null
                ) {
                    return true;
                }
            }

            // An animation that has already started blocks back until it ends.
            if (pendingAnimation != null) {
                if (pendingAnimation.hasStarted() == true) {
                    return true;
                }
            }


            // During the UI hide animation, back is only blocked when applyOnSave is set.
            if (animating) {
                if (applyOnSave) {
                    return true;
                }
            }

            // This is cleared only after all the blocking checks have passed, so an early return
            // keeps the tool guard above active.
            gpuReady = false;

            AppLog.Logger.log("kang ");

            setRippleEnabled(true);

            // The sticker editor gets the first chance to consume back. When it lets the event
            // through, the host is not notified.
            if (true == isStickerFragmentActive()) {

                if (stickerFragment.onBackPressed()) {
                    return true;
                }
                needNotify = false;

            } else {

                // Each branch below closes one tool, restores the content, and re-shows the parent
                // panel that tool was opened from: adjustPanel3 for edit tools, adjustPanel for
                // beauty tools.
                if (true == isAdjustPanelShown()) {
                    sendBackEvent("Adjust");
                    if (adjustFragment != null) {
                        adjustFragment.dismissPanel();
                    }
                    restoreViews();
                    this.adjustPanel3.setVisibility(View.VISIBLE);
                    MemoryLogger.logMemory();

                } else if (beautyPanel != null && beautyPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Whitenning");
                    showPanel(false, beautyPanel);
                    restoreViews();
                    this.adjustPanel.setVisibility(View.VISIBLE);

                    // Leaving the panel removes its preview filter, so the uncommitted effect does
                    // not stay on the image.
                    removeWhiteningFilter();

                    MemoryLogger.logMemory();
                } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Outfocusing");
                    showPanel(false, beautyLayout);
                    restoreViews();
                    this.adjustPanel3.setVisibility(View.VISIBLE);

                    removeOutFocusFilter();
                    // The focus preview is restored after the out-focus filter is removed, so it
                    // is redrawn without that filter.
                    restoreFocusPreview();

                    MemoryLogger.logMemory();
                } else if (panel3Layout != null && panel3Layout.getVisibility() == View.VISIBLE) {
                    sendBackEvent("SmoothSkin");
                    showPanel(false, panel3Layout);
                    restoreViews();
                    this.adjustPanel.setVisibility(View.VISIBLE);

                    removeSmoothSkinFilter();

                    MemoryLogger.logMemory();
                } else if (getFaceLiftFragment() != null) {
                    sendBackEvent("FaceLift");
                    // A tool fragment returning true has handled back itself, for example by
                    // closing an inner step. The host then stays on that tool.
                    if (getFaceLiftFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSpringFragment() != null) {
                    sendBackEvent("Spring");
                    if (getSpringFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getNoseFragment() != null) {
                    sendBackEvent("Nose");
                    if (getNoseFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getEyeFragment() != null) {
                    sendBackEvent("Eye");
                    if (getEyeFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findBreastFragment() != null) {
                    sendBackEvent("Breast");
                    if (findBreastFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        // The body tools also hide the hint layout that they display.
                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSkintoneFragment() != null) {
                    sendBackEvent("Skintone");
                    if (getSkintoneFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getMaleAbsFragment() != null) {
                    sendBackEvent("MaleAbs");
                    if (getMaleAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getFemaleAbsFragment() != null) {
                    sendBackEvent("FemaleAbs");
                    if (getFemaleAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findAbsFragment() != null) {
                    sendBackEvent("Chest");
                    if (findAbsFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);

                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getFemaleBreastFragment() != null) {
                    sendBackEvent("FemaleBreast");
                    if (getFemaleBreastFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);


                        if (hintLayout != null)
                            hintLayout.setVisibility(View.GONE);

                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findBlurFragment() != null) {
                    sendBackEvent("Blur");
                    if (findBlurFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getDarkCircleFragment() != null) {
                    sendBackEvent("DarkCircle");
                    if (getDarkCircleFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getSmileFragment() != null) {
                    sendBackEvent("Smile");
                    if (getSmileFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getWaistFragment() != null) {
                    sendBackEvent("Waist");
                    if (getWaistFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }

                } else if (getPelvisFragment() != null) {
                    sendBackEvent("Pelvis");
                    if (getPelvisFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getTiltFragment() != null) {
                    sendBackEvent("Tilt");
                    if (getTiltFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findCropFragment() != null) {
                    sendBackEvent("Crop");
                    if (findCropFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getRotateFragment() != null) {
                    sendBackEvent("Rotate");
                    if (getRotateFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (getMosaicFragment() != null) {
                    sendBackEvent("Mosaic");
                    if (getMosaicFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel3.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        return true;
                    }
                } else if (findAutoBeautyFragment() != null) {
                    sendBackEvent("AutoBeauty");
                    if (findAutoBeautyFragment().onBackPressed() != true) {
                        restoreViews();
                        this.adjustPanel.setVisibility(View.VISIBLE);
                        MemoryLogger.logMemory();
                    } else {
                        AppLog.Logger.log("jayden is auto beauty");
                        return true;
                    }
                } else if (isLogoFragmentActive() == true) {
                    sendBackEvent("Logo");

                    // This is the reverse of the other tools: true from the logo fragment means
                    // the logo screen is closing, so the host re-applies the saved logo and
                    // restores the layout.
                    if (logoFragment.onBackPressed() == true) {

                        isFlagged = false;
                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            logoManager.getSaveInfo();
                            if (logoView != null) {
                                // A negative logoIndex means no logo is selected, so the logo view
                                // is hidden instead of redrawn.
                                if (logoIndex > -1) {
                                    ThumbnailOption.LogoRenderer renderer = (ThumbnailOption.LogoRenderer) logoManager.getDateItems()
                                            .get(logoIndex);
                                    renderer.clearColorFilter();
                                    if (renderer != null) {
                                        DisplayHelper.setViewSize((int) renderer.getTextWidth(),
                                                (int) renderer.getTextHeight(), logoView);
                                        logoView.setImageDrawable(renderer);
                                    }
                                } else {
                                    logoView.setVisibility(View.INVISIBLE);
                                }
                            }
                            applyLogoFilter();
                        }

                        restoreViews();
                        MemoryLogger.logMemory();

                        if (getActivity() != null) {
                            // The album pager, the preview and the panel are moved back to y = 0
                            // over the same 250 ms, undoing the shift made when the logo screen
                            // opened.
                            FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity()
                                    .getSupportFragmentManager().findFragmentByTag(FRAG_ALBUM_DETAIL);
                            if (fragmentAlbumDetail != null) {
                                if (fragmentAlbumDetail.getViewPager() != null) {
                                    fragmentAlbumDetail.getViewPager()
                                            .animate().y(0)
                                            .setDuration(ANI_DUARATION)
                                            .start();
                                }
                            }
                        }

                        if (glView != null) {
                            ((View) glView).animate().y(0)
                                    .setDuration(ANI_DUARATION)
                                    .start();
                        }


                        if (adjustPanel2 != null) {
                            adjustPanel2.animate().y(0)
                                    .setDuration(ANI_DUARATION)
                                    .start();

                        }

                        // The logo is placed at half the stored offset, with y inverted. For
                        // example, an offset of (40, 20) gives a translation of (20, -10). With no
                        // offset, the logo stays at (0, 0).
                        float moveX = 0;
                        float moveY = 0;
                        if (logoOffset != null) {
                            moveX = logoOffset.x / 2;
                            moveY = logoOffset.y / 2;
                        }
                        if (logoView != null) {
                            logoView.setTranslationX(moveX);
                            logoView.setTranslationY(-moveY);
                        }
                    } else {
                        return true;
                    }
                } else if (findFilterFragment() != null) {
                    sendBackEvent("Filter");

                    boolean isProcessed = findFilterFragment()
                            .onBackPressed();
                    // When the filter fragment consumes back, its result is returned directly and
                    // the later state update is skipped.
                    if (isProcessed == true) return isProcessed;

                    // filter view close
                    AppLog.Logger.log("filter mode exit");

                    // For non-premium users, the preview is reset to a plain BaseFilter, so an
                    // applied filter does not persist after leaving.
                    if (!CameraConfig.isPremium) {
                        if (this.glView != null) {
                            glView.setShader(new Shader(new BaseFilter()));
                        }
                        overlayView.setVisibility(View.INVISIBLE);
                        setAdjustControlsVisible(false);
                        findFilterFragment().remove();
                    } else {
                        // For premium users, the shared thumbnail is freed and nulled before the
                        // fragment detaches. A hidden fragment returns false so the host handles
                        // back.
                        if (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()) {
                            CameraConfig.lastThumbnail.recycle();
                            CameraConfig.lastThumbnail = null;
                        }

                        if (isHidden()) {
                            return false;
                        }

                        detachFragment();
                    }

                    // With auto-save off, leaving a tool's top level also clears the loaded
                    // preview image.
                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else if (this.adjustPanel3 != null && this.adjustPanel3.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Adjust");
                    animateEditLayout(false);

                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else if (this.adjustPanel != null && this.adjustPanel.getVisibility() == View.VISIBLE) {
                    sendBackEvent("Edit_Beauty");
                    animateBeautyPanel(false, true);
                    // Exceptions are caught around this block because the view backgrounds are
                    // cast to AnimationDrawable.
                    try {
                        // This swaps the two animated icons: the stop animation is halted and the
                        // start animation resumes.
                        if (this.animViewStop != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) this.animViewStop.getBackground();
                            if (animationDrawable != null && animationDrawable.isRunning()) {
                                animationDrawable.stop();
                            }
                        }

                        if (this.animViewStart != null) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) this.animViewStart.getBackground();
                            if (animationDrawable != null && !animationDrawable.isRunning()) {
                                animationDrawable.start();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!autoSaveOnExit)
                        hideGpuImage();
                } else {
                    AppLog.Logger.log("kang4 ");
                    sendBackEvent("Album_Or_Extern");


                    // With auto-save on and apply-on-save set, an exit dialog is shown and back is
                    // consumed. Without apply-on-save, the editor completes and exits immediately.
                    if (autoSaveOnExit) {
                        if (applyOnSave) {
                            showExitDialog(false);
                            return true;
                        } else {
                            if (editListener2 != null) {
                                editListener2.onCompleted();
                            }

                            autoSaveOnExit = false;

                            hideGpuImage();

                            return false;
                        }
                    }

                    // Without apply-on-save, the hosting activity is finished.
                    if (!applyOnSave) {
                        if (getActivity() != null)
                            getActivity().finish();
                        return true;
                    }

                    // If the edit menu is already hidden, the editor UI is animated out and the
                    // session is torn down once the animation ends. The host is not notified,
                    // because hideFragment finishes the exit.
                    if (editMenuLayout != null && editMenuLayout.getVisibility() != View.VISIBLE) {
                        hideGpuImage();

                        hideEditUi(new ReadyCallback() {
                            @Override
                            public void onReady() {
                                contentView.setVisibility(View.INVISIBLE);
                                editMenuLayout.setVisibility(View.INVISIBLE);

                                // The shared thumbnail is recycled if it is still live, and then
                                // always nulled so later code cannot reuse it.
                                if (CameraConfig.lastThumbnail != null) {
                                    if (!CameraConfig.lastThumbnail.isRecycled()) {
                                        CameraConfig.lastThumbnail.recycle();
                                    }
                                    CameraConfig.lastThumbnail = null;
                                }
                                clearEditSession();

                                hideFragment();
                            }
                        });
                        needNotify = false;
                    } else {
                        setEditMenuVisible(false);
                    }
                }
            }
        }

        // Every path that falls through records the save state: NEED_SAVE while auto-save is on,
        // and SAVED otherwise.
        if (autoSaveOnExit) {
            setEditState(EditFragment.SaveState.NEED_SAVE);
        } else {
            setEditState(EditFragment.SaveState.SAVED);
        }
        // The return value is true unless a branch above cleared needNotify to leave the back
        // handling to another component.
        return needNotify;
    }

    public interface DismissCallback {
        void onDone();
    }
}
