package com.zenvilin.album.camera.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.zenvilin.album.camera.camera.LabelledFlag;
import com.zenvilin.album.camera.camera.FilterSelection;
import com.zenvilin.album.camera.camera.GridHolder;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.edit.logo.LogoManager;
import com.zenvilin.album.camera.filter.FilterEngine;
import com.zenvilin.album.camera.filter.FilterViewModel;
import com.zenvilin.album.camera.gallery.ActivityAlbum;
import com.zenvilin.album.camera.save.ImageSaver;
import com.zenvilin.album.camera.ui.CustomHorizontalScrollView;
import com.zenvilin.album.camera.ui.EditDrawView;
import com.zenvilin.album.camera.util.AppUtil;
import com.zenvilin.album.camera.util.MoveGestureDetector;
import com.zenvilin.android.engine.filter.FilterAdjuster;
import com.zenvilin.android.engine.view.PreviewView;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.display.DisplayHelper;
import com.zenvilin.base.text.EventTracker;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.ViewRecycler;
import com.zenvilin.base.util.AppLog.Logger;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.ScaleImageView;
import com.zenvilin.base.ui.ScaleTextView;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.ui.ThumbnailOption;

import f.a.l;
import java.util.concurrent.TimeUnit;

/**
 * Fragment for editing an image.
 */
public class FragmentEditImage extends EditFragment
        implements StartPointSeekBar.OnSeekBarChangeListener, ImageSaver.SaveCallback {
    private ConstraintLayout rootView;
    private CustomHorizontalScrollView toolScroll;
    private CustomHorizontalScrollView beautyScroll;
    private ConstraintLayout adjustPanel;
    private CustomHorizontalScrollView effectScrollView;
    private NumberSeekbar rangeSeekbar;
    private ConstraintLayout toolPanel;
    private ImageView logoView;
    private TextView statusText;
    private ProgressBar loadingBar;
    private FilterAdjuster contrastAdjuster;
    private FilterAdjuster exposureAdjuster;
    private FilterAdjuster blurTool;
    private FilterAdjuster flipTool;
    private FilterAdjuster cropTool;
    private FilterAdjuster drawTool;
    private FilterAdjuster faceEffect;
    private PreviewView glView;
    private FilterEngine filterManager;
    private FilterViewModel filterController;
    private String currentTag;
    private Uri pendingSavedUri;
    private UriResultListener callback;
    private LogoManager logoManager;
    private Bitmap cachedBitmap;
    private EditDrawView drawView;
    private int defaultSize = 120;
    private LayoutHelper configStore;
    private float defaultScale = 1.0F;
    private SharedPreferences prefs;
    private boolean filterActive = false;
    private boolean isSeeking;
    private ScaleTextView titleText;
    private TextView infoText;
    private TextView detailText;
    private boolean hasChanges;
    private boolean isMoving;
    private VideoView videoView;
    private ScaleTextView hintText;
    private ScaleTextView bottomLabel;
    private ScaleTextView actionText;
    private ScaleTextView labelText;
    private boolean isLocked;
    private float currentScale;

    private int[] bitmapSize;
    private boolean imageLoaded;
    private boolean fromAlbum;
    private ConstraintLayout bottomBar;
    private f.a.t.a subscriptions;
    private boolean pendingReload;
    private EditStateListener editStateListener;
    private boolean finishOnResume = false;
    private int logoIndex = -1;
    private float baseValue = 0.0F;
    private boolean actionInProgress = false;
    private PointF logoOffset;
    private boolean logoLaidOut = false;
    private MoveGestureDetector moveDetector;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustVisible = false;
    private boolean albumReturnPending;
    private int selectedIndex = -1;
    private ConstraintLayout editLayout;
    private boolean applyOnSave = true;
    private boolean continueEditing = false;
    private boolean isFirstUse = false;
    private View contentView;
    private View dividerView;
    private int guideY = -1;

    private ScaleImageView cancelButton;
    private ScaleImageView confirmButton;
    private boolean gpuReady;
    private int guideX = -1;

    private Uri pendingUri;
    private boolean savedResultPending;
    private boolean autoSaveOnExit;
    private boolean pendingResultHasBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            currentTag = getArguments().getString("navFunction", null);

            // The first-use flag is read only when a navigation tag was given.
            if (currentTag != null) {
                isFirstUse = getArguments().getBoolean("isFirstUse");
            }
            selectedIndex = getArguments().getInt("navigation");
        }
        subscriptions = new f.a.t.a();
        initBeautyMenus();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View self = inflater.inflate(2131493055, container, false);

        configStore = LayoutHelper.getInstance(getContext());
        int screenWidth = HtmlHelper.cachedPoint.x;

        filterManager = FilterEngine.provider.get(() -> EventBus.getInstance().post(new GridHolder()));
        filterManager.init(getContext());
        setupViews(self);
        adjustEditLayout();
        applyLayoutPadding();
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
        applyLogoWatermark();
        return self;
    }


    @Override
    public void onDestroy() {
        Logger.debug("");
        if (filterController != null) {
            filterController.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("");
        pauseEditing();
        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }
        // The cached bitmap is recycled only when it has not been recycled already, and the
        // reference is cleared so it is not used again.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        gpuHandler = null;
        glView = null;
        ViewRecycler.recycleView(contentView);
        MemoryLogger.logMemory();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debug("");
        super.onDetach();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("" + hidden + " " + (CameraConfig.lastThumbnail != null) + " " + (CameraConfig.lastThumbnail != null && !CameraConfig.lastThumbnail.isRecycled()));

        if (!hidden) {

            if (contentView != null) {
                contentView.setVisibility(View.INVISIBLE);
            }
            // When shown again, the content refreshes if it was locked or the fragment came from
            // the album, and the lock is cleared.
            if (isLocked || fromAlbum) {
                refreshContent();
                isLocked = false;
            }
            try {
                String[] values = new String[2];
                values[0] = "Value1";
                EventTracker.getInstance(getActivity()).trackDetail("AdBox_Imp", "AdBox", "Imp", fromAlbum ? "Gallery_detail" : "Unknown", values);
            } catch (Exception e) {
                Logger.debug("sendFirebaseAnalytics error");
            }
        } else {
            // Hiding resets the preview image only outside album mode; editing pauses in both
            // cases.
            if (!fromAlbum && glView != null) {
                glView.resetImage();
            }
            pauseEditing();
        }
    }


    @Override
    public void onPause() {
        Logger.debug("");
        subscriptions.f();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("");
        // A finish requested earlier is carried out on resume, before any subscriptions are made,
        // so none are left to dispose.
        if (finishOnResume) {
            onBackPressed();
            return;
        } else if (pendingReload) {
            pendingReload = false;
        }
        // Subscriptions are added on each resume and cleared in onPause, so every resume must be
        // balanced by a pause.
        subscriptions.d(EventBus.getInstance().subscribe(IntPair.class, event -> playVideoResource(event.getWidth(), event.getHeight())));
        subscriptions.d(EventBus.getInstance().subscribe(LabelRange.class, event -> onPositionChanged(event.getLabel(), event.getX(), event.getY())));
        subscriptions.d(EventBus.getInstance().subscribe(LabelledFlag.class, event -> showToast(event.getChecked(), event.getLabel())));
        subscriptions.d(EventBus.getInstance().subscribe(EditPlaceholder.class, event -> rootView.post(() -> {
            // Assumes at least one child fragment exists; get(0) on an empty list throws instead
            // of returning null.
            if (getChildFragmentManager().getFragments().get(0) != null) {
                getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitNow();
            }
            if (autoSaveOnExit) {
                setEditState(EditFragment.EditState.NEED_SAVE);
            } else {
                setEditState(EditFragment.EditState.SAVED);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(View.INVISIBLE);
            }
            showToast(true, getString(2131820768));
        })));
        subscriptions.d(EventBus.getInstance().subscribe(FilterSelection.class, event -> {
            if (rangeSeekbar != null) {
                rangeSeekbar.setValue(event.getFilter().getIntensity());
            }
        }));
        // glView is nulled in onDestroyView, so this handler relies on the subscriptions having
        // been cleared in onPause before then.
        subscriptions.d(EventBus.getInstance().subscribe(GridHolder.class, event -> glView.refresh()));
        turnOffKeepScreen();
        if (isVideoMode() && videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("");
    }

    @Override
    public void onStop() {
        Logger.debug("");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            EventTracker tracker = EventTracker.getInstance(getActivity());
            if (fromAlbum) {
            }
            String[] values = new String[2];
            values[0] = "Value1";
            tracker.trackDetail("AdBox_Imp", "AdBox", "Imp", "Unknown", values);
        } catch (Exception e) {
            Logger.debug("sendFirebaseAnalytics error");
        }

        // Both branches refresh the content; the branch only flips isLocked to the opposite value.
        if (isLocked) {
            refreshContent();
            isLocked = false;
        } else {
            refreshContent();
            isLocked = true;
        }

        // An image requested before the view existed is loaded here, once the view has been
        // created.
        if (pendingUri != null) {
            Logger.info("mRequestPreLoadingUri setImage!!");
            loadImage(pendingUri);
        }
    }

    /**
     * Clears the logo watermark image.
     */
    public void clearLogoImage() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            logoIndex = -1;
        }
        if (logoManager != null) {
            logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {
                @Override
                public void onFinish() {
                    if (logoManager != null) {
                        // Preview mode is turned off when the saved logo info reports no tag; the
                        // preview refreshes either way.
                        filterActive = logoManager.isTagged();
                        if (!filterActive) {
                            setPreviewMode(false);
                        }
                        refreshPreview();
                    }
                }
            });
        }
    }

    @Override
    public void onUriSaved(Uri uri, Bitmap bitmap) {
        if (uri != null) {
            setSavedUri(uri);
        }
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
            loadingBar.setVisibility(View.GONE);
        }

        if (editLayout != null && editLayout.getVisibility() == View.VISIBLE) {
            animateEditLayout(false);
        }
        if (adjustPanel != null && adjustPanel.getVisibility() == View.VISIBLE) {
            animateBeautyPanel(false, false);
        }
        // The condition groups as (applyOnSave && currentTag == null) || pendingReload, so a
        // pending reload shows the saved result even when a navigation tag is set or applyOnSave
        // is false.
        if (applyOnSave && currentTag == null || pendingReload) {
            // Defer showing the result until the layout is complete
            if (!mIsLayoutComplete) {
                savedResultPending = true;
                // A recycled bitmap counts as absent; only whether it was usable is kept, not the
                // bitmap itself.
                pendingResultHasBitmap = bitmap != null && !bitmap.isRecycled();
                pendingSavedUri = uri;
                return;
            }
            setEditState(EditFragment.EditState.SAVED);
            showSavedResult(uri, bitmap != null && !bitmap.isRecycled());
            return;
        }
        if (getActivity() == null) {
            return;
        }
        boolean navigateBack = true;
        // In pick mode the activity finishes at once with RESULT_OK unless continueEditing is set,
        // and the toast and delayed finish below are skipped.
        if (CameraConfig.isPickMode && !continueEditing) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            navigateBack = false;
        }
        if (navigateBack) {
            String savePath = prefs.getString("imageSavePathVisible", CameraConfig.defaultSavePath);
            setButtonEnabled(false);
            // Set before the delayed finish starts, and the buttons are disabled, so no further
            // action is taken during the 3000 ms wait.
            isFinishing = true;
            // Every "%" in the message is replaced with the save path read from preferences, which
            // falls back to CameraConfig.defaultSavePath when unset.
            showToast(getString(2131820760).replace("%", savePath));
            // The activity finishes after a 3000 ms timer, leaving time for the save-path toast;
            // onComplete checks getActivity() again because the fragment may have detached in the
            // meantime.
            f.a.h_2.F(3000L, TimeUnit.MILLISECONDS)
                    .w(f.a.s.b.a.a())
                    .E(f.a.y.a.a())
                    .a(new l<Long>() {
                        @Override
                        public void onSubscribe(f.a.t.b disposable) {

                        }

                        @Override
                        public void onNext(Long value) {

                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
        }
    }

    @Override
    public void onProgressChanged(StartPointSeekBar centerSeekBar, double value) {
        // The seekbar value is truncated toward zero before use.
        int intValue = (int) value;
        switch (centerSeekBar.getId()) {
            // Most adjusters get value + 50, so a value of 0 maps to 50; the adjuster at
            // 2131297183 is the only one that takes the raw value.
            case 2131297167:
                if (contrastAdjuster != null) {
                    contrastAdjuster.adjust(intValue + 50);
                }
                break;
            case 2131297168:
                if (exposureAdjuster != null) {
                    exposureAdjuster.adjust(intValue + 50);
                }
                break;
            case 2131297175:
                if (flipTool != null) {
                    flipTool.adjust(intValue + 50);
                }
                break;
            case 2131297178:
                if (blurTool != null) {
                    blurTool.adjust(intValue + 50);
                }
                break;
            case 2131297182:
                if (drawTool != null) {
                    drawTool.adjust(intValue + 50);
                }
                break;
            case 2131297183:
                if (cropTool != null) {
                    cropTool.adjust(intValue);
                }
                break;
            case 2131297185:
                if (faceEffect != null) {
                    faceEffect.adjust(intValue + 50);
                }
                break;
            default:
                break;
        }

        // The preview redraws after any change, including ids with no matching adjuster.
        if (glView != null) {
            glView.refresh();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    public void layoutLogo(int width, int height, Context context, boolean useSavedLogo, boolean stretchWidth) {
        // With stretchWidth the width grows by |baseValue| + 1; for example, width 1000 with
        // baseValue -0.5 gives 1500. The stretched size only feeds point1, which is checked for
        // null and not otherwise used.
        int scaledWidth = stretchWidth ? (int) (width * (Math.abs(baseValue) + 1.0F)) : width;
        if (context != null) {
            logoManager = LogoManager.getInstance(context);
        }
        if (logoOffset == null) {
            logoOffset = new PointF();
        }
        // The area available to the image is the full screen minus the height of beautyScroll, so
        // beautyScroll must already be laid out for a correct result.
        Point point1 = AppUtil.adjustImageScaling(HtmlHelper.cachedPoint.x,
                HtmlHelper.cachedPoint.y - beautyScroll.getHeight(), scaledWidth, height);
        Point point2 = AppUtil.adjustImageScaling(HtmlHelper.cachedPoint.x,
                HtmlHelper.cachedPoint.y - beautyScroll.getHeight(), width, height);
        if (point1 != null && point2 != null && logoOffset != null) {
            // logoOffset holds the empty space left around the fitted image; half of it on each
            // axis becomes the logo's translation below.
            logoOffset.set(HtmlHelper.cachedPoint.x - point2.x, HtmlHelper.cachedPoint.y - beautyScroll.getHeight() - point2.y);
            // defaultScale is the image's shorter fitted side divided by the screen width. For
            // example, a fitted 900x1200 image on a 1080-wide screen gives 900 / 1080 ≈ 0.83.
            if (point2.x < point2.y) {
                defaultScale = (float) point2.x / HtmlHelper.cachedPoint.x;
            } else {
                defaultScale = (float) point2.y / HtmlHelper.cachedPoint.x;
            }

        }
        // If either fitted point is null, the offset stays at its previous value, or at zero when
        // it was newly created.
        float offsetX = logoOffset != null ? (logoOffset.x / 2.0F) : 0.0F;
        float offsetY = logoOffset != null ? (logoOffset.y / 2.0F) : 0.0F;
        if (useSavedLogo) {
            logoIndex = CameraConfig.selectedLogoIndex;
        }
        if (logoManager != null) {
            logoManager.loadSaveInfo(new LogoManager.OnFinishListener() {
                @Override
                public void onFinish() {
                    refreshPreview();
                }
            });

            if (context != null) {
                // The logo margin is 10 dp scaled by defaultScale; the bottom margin is twice
                // that.
                currentScale = LayoutHelper.getInstance(context).convertDpIntToPx(10) * defaultScale;
            }
            if (logoView != null) {
                // A logoIndex of -1, or one past the end of the item list, leaves the current
                // drawable in place, while translation and margins are still updated.
                if (logoIndex > -1 && logoManager.getDateItems().size() > logoIndex) {
                    ThumbnailOption.LogoRenderer imageItem = (ThumbnailOption.LogoRenderer)
                            logoManager.getDateItems().get(logoIndex);
                    if (imageItem != null) {
                        imageItem.clearColorFilter();
                        imageItem.restoreOpacity();
                        imageItem.setBounds(new Rect(0, 0, (int) imageItem.getTextWidth(),
                                (int) imageItem.getTextHeight()));
                        DisplayHelper.setViewSize((int) imageItem.getTextWidth(), (int) imageItem.getTextHeight(), logoView);
                        logoView.setImageDrawable(imageItem);
                        // The pivot is the bottom-left corner, so scaling keeps the logo anchored
                        // there.
                        logoView.setPivotX(0.0F);
                        logoView.setPivotY(imageItem.getTextHeight());
                        logoView.setScaleX(defaultScale);
                        logoView.setScaleY(defaultScale);
                    }
                }
                logoView.setTranslationX(offsetX);
                // Translation on Y is negative, which moves the logo up by half the vertical space
                // left over.
                logoView.setTranslationY(-offsetY);
                DisplayHelper.setViewMargins((int) currentScale, 0, 0, (int) (currentScale * 2.0F), logoView);
            }
            // Set only when a LogoManager is present; without one nothing is laid out.
            logoLaidOut = true;
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar centerSeekBar) {
    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar centerSeekBar) {
    }

    @Override
    protected void onEditHide() {
        super.onEditHide();
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ActivityAlbum) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ((ActivityAlbum) getActivity()).setSystemBarsVisible(false);
            } else {
                ((ActivityAlbum) getActivity()).hideSystemUiLegacy();
            }
            ((ActivityAlbum) getActivity()).refreshToolbar();
        }
        // Opened from the camera rather than the album, a return to the album is marked as
        // pending.
        if (!fromAlbum) {
            albumReturnPending = true;
        }
        ((JPActivity) getActivity()).isBackBlocked();
    }

    @Override
    protected void onEditDone() {
        super.onEditDone();
        // With autoSaveOnExit the last saved uri is cleared and the image reloads; otherwise the
        // callback receives CameraConfig.lastSavedUri, which may be null.
        if (autoSaveOnExit) {
            CameraConfig.lastSavedUri = null;
            pendingReload = true;
            reloadImage();
        } else if (callback != null) {
            callback.onUriResult(CameraConfig.lastSavedUri);
        }
    }

    protected boolean isAdjustShowing() {
        if (!isEditing()) {
            return false;
        }
        Fragment fragment = adjustFragment;
        // adjustVisible lets the adjust panel count as showing even when the fragment itself is
        // not yet visible; nothing counts as showing while not editing.
        return fragment != null && (fragment.isVisible() || adjustVisible);
    }

    public void layoutLogoIfAttached(int width, int height, boolean useSavedLogo, boolean stretchWidth) {
        if (getActivity() != null) {
            layoutLogo(width, height, getContext(), useSavedLogo, stretchWidth);
        }
    }
    protected float interpolateValue(int progress, float minValue, float maxValue) {
        // Maps a progress value on a 0..80 scale linearly onto minValue..maxValue; for example,
        // progress 40 with range 0..1 gives 0.5. Progress outside 0..80 extrapolates past the
        // range.
        return (maxValue - minValue) * progress / 80.0F + minValue;
    }

    public interface EditStateListener {
        void onCompleted();

        void onCancelled();
    }

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    public interface ReadyCallback {
        void onReady();
    }

    public interface LoadCallback {
        void onLoaded();

        void onFailed();
    }

    public interface DismissCallback {
        void onDone();
    }

    public static class IntPair {
        private int width;
        private int height;

        public IntPair(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class LabelRange {
        private String label;
        private int x;
        private int y;

        public LabelRange(String label, int x, int y) {
            this.label = label;
            this.x = x;
            this.y = y;
        }

        public String getLabel() {
            return label;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }
    }

}
