/*
 * Drives the sticker-editing bottom panel of a StickerFragment. The panel has a horizontal tab
 * list (tabAdapter), a four-column grid, an alpha seek bar and a panel for extra packs 1-3. The
 * grid shows either one pack's stickers (itemAdapter) or the recent stickers (packAdapter). Tab
 * clicks go to showPackStickers, showPacks or handleStickerPackClick; grid clicks go to one of
 * three add paths that check an inherited limit, decode or fetch a bitmap, then hide the grid.
 * Download state from the injected StickerPackCheckerUtil comes back through a status listener
 * that rewrites the pack labels. initSortView, run in onCreate, must finish before setRootView,
 * run in onCreateView, because it builds the adapters and sizeHelper that the views are bound to.
 */
package com.zenvilin.album.camera.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.CameraConfig;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.event.AdShowEvent;
import com.zenvilin.album.camera.util.StickerPackCheckerUtil;
import com.zenvilin.android.sticker.base.PhotoSortView;
import com.zenvilin.android.sticker.base.StickerFragment;
import com.zenvilin.android.sticker.manager.StickerManager;
import com.zenvilin.android.sticker.model.StickerItem;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.NumberSeekbar;
import com.zenvilin.base.ui.StartPointSeekBar;
import com.zenvilin.base.util.EventBus;
import com.zenvilin.base.util.AppLog;
import com.zenvilin.base.util.FontLoader;

import org.koin.java.KoinJavaComponent;

import io.reactivex.disposables.CompositeDisposable;
import kotlin.Lazy;

public class FragmentStickerEdit extends StickerFragment {

    private ConstraintLayout panelContainer;
    private RecyclerView stickerGrid;
    private RecyclerView packList;
    private NumberSeekbar alphaSeekBar;
    private ConstraintLayout packPanel;
    private View headerSpacer;
    private View gridOverlay;
    private TextView pack1Label;
    private TextView pack2Label;
    private TextView pack3Label;
    private ImageView packIcon;
    private TextView titleLabel;
    private LayoutHelper sizeHelper;

    /**
     * Set true while the pack panel fades in or out and cleared in the fade's end callback;
     * handleStickerPackClick ignores taps while it is set, so a second tap cannot restart a
     * running fade.
     */
    private boolean isAnimatingPanel = false;
    StickerListAdapter tabAdapter;
    StickerGridAdapter itemAdapter;
    StickerAdapter packAdapter;

    /**
     * Distance the bottom panel slides down when it closes with the grid hidden: pack list height
     * plus its bottom margin. Computed in initSortView.
     */
    private int hideOffset;
    /**
     * Slide distance used when the grid is visible. It adds the grid area, 0.6 of the screen
     * width; for a 1080 px width that is 648 plus the pack list height and margin.
     */
    private int gridHideOffset;
    /**
     * Koin resolves the checker on the first getValue() call, so every use below goes through the
     * Lazy wrapper.
     */
    private Lazy<StickerPackCheckerUtil> packCheckerProvider = KoinJavaComponent.inject(StickerPackCheckerUtil.class);
    /**
     * Collects every Rx subscription: refresh loads, remote sticker fetches, and one per tap on a
     * pack label. All are disposed together in onDestroy.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private RecyclerView.LayoutManager packLayoutManager = new LinearLayoutManager(getActivity(),
        RecyclerView.HORIZONTAL, false) {
    };
    /**
     * Four stickers per row in the sticker grid.
     */
    private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 4) {
    };

    /**
     * True only when the sort view exists and currently holds stickers; with no view it reports
     * false rather than failing.
     */
    private boolean isPhotoSortActive() {
        if (photoSortView != null) {
            return photoSortView.hasStickers();
        }
        return false;
    }

    /**
     * Applies sizes that depend on the screen measurements cached in HtmlHelper; it is called from
     * onViewCreated, after setRootView has found every view. Each view is null-checked, so a
     * layout missing one of them is skipped instead of crashing.
     */
    private void applyLayoutSizes() {
        if (headerSpacer != null) {
            headerSpacer.getLayoutParams().height = 0;
        }
        if (packList != null) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) packList.getLayoutParams();
            // Clearing the dimension ratio stops ConstraintLayout from deriving the height from a
            // ratio, so the fixed pixel height below is used as is.
            layoutParams.dimensionRatio = null;
            layoutParams.height = HtmlHelper.pixelHeight;
            // The gone margin equals the normal margin, so the list keeps the same gap at the
            // bottom when the view it is constrained to is gone.
            layoutParams.goneBottomMargin = layoutParams.bottomMargin = HtmlHelper.pixelDepth;
            packList.setLayoutParams(layoutParams);
            packList.setBackgroundColor(Color.WHITE);
        }

        if (stickerGrid != null) {
            stickerGrid.setBackgroundColor(0x70DFDFDF);
        }
        if (titleLabel != null) {
            // Label height is 0.6 × 0.3 of the screen width: 1080 px gives 194.4, truncated to
            // 194. The same formula is used for all four labels.
            titleLabel.getLayoutParams().height = (int) (HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack1Label != null) {
            pack1Label.getLayoutParams().height = (int) (HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack2Label != null) {
            pack2Label.getLayoutParams().height = (int) (HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (pack3Label != null) {
            pack3Label.getLayoutParams().height = (int) (HtmlHelper.cachedPoint.x * 0.6f * 0.3f);
        }
        if (packIcon != null) {
            // The pack image is 0.595 of the screen width: 1080 px gives 642.6, truncated to 642.
            packIcon.getLayoutParams().height = (int) (HtmlHelper.cachedPoint.x * 0.595f);
        }
    }

    /**
     * Chooses the branch by the last character of the pack name, so a name ending in "2" shows the
     * second image and label and hides the other two. A name ending in anything other than 1, 2 or
     * 3 changes nothing.
     */
    private void updatePackButtons(String packName) {
        if (packName.endsWith("1")) {
            if (packIcon != null) {
                packIcon.setImageResource(R.drawable.ic_ex_eye);
            }
            if (pack1Label != null) {
                // A label is only filled with the download prompt while it is empty. Text already
                // set by the status listener (progress, pending, failed, installed) is kept when
                // the panel is reopened.
                if (pack1Label.getText().length() <= 0) {
                    String pack1Text = getActivity().getResources().getString(R.string.download_message);
                    // The "?" in the shared download message is the slot for the pack number, here
                    // 1.
                    pack1Text = pack1Text.replace("?", "1");
                    pack1Label.setText(pack1Text);
                }

                pack1Label.setVisibility(View.VISIBLE);
                pack2Label.setVisibility(View.GONE);
                pack3Label.setVisibility(View.GONE);

                // Each call replaces the previous click listener, but every tap adds a new
                // subscription to the shared CompositeDisposable.
                pack1Label.setOnClickListener(v -> {
                    disposables.add(packCheckerProvider.getValue().checkStickerPack().subscribe(item -> {
                        if (item.containsKey("pack_ex_1")) {
                            // The status map is keyed by pack id; the first element of the value
                            // tells whether the pack is already available. If available, the panel
                            // just closes; otherwise the download starts when either config flag
                            // is set, or an AdShowEvent is posted with an empty callback.
                            if (item.get("pack_ex_1").getFirst().booleanValue()) {
                                if (isPackPanelVisible()) {
                                    animatePackPanel(false);
                                }
                            } else {
                                if (CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    packCheckerProvider.getValue().downLoadStickerPack("pack_ex_1");
                                } else {
                                    EventBus.getDefault().post(new AdShowEvent(-1, () -> {

                                    }));
                                }

                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }
        } else if (packName.endsWith("2")) {
            if (packIcon != null) {
                packIcon.setImageResource(R.drawable.ic_ex_love);
            }
            if (pack2Label != null) {
                if (pack2Label.getText().length() <= 0) {
                    String pack2Text = getActivity().getResources().getString(R.string.download_message);
                    pack2Text = pack2Text.replace("?", "2");
                    pack2Label.setText(pack2Text);
                }

                pack1Label.setVisibility(View.GONE);
                pack2Label.setVisibility(View.VISIBLE);
                pack3Label.setVisibility(View.GONE);

                // Same flow as pack 1, keyed by "pack_ex_2".
                pack2Label.setOnClickListener(v -> {

                    disposables.add(packCheckerProvider.getValue().checkStickerPack().subscribe(item -> {
                        if (item.containsKey("pack_ex_2")) {
                            if (item.get("pack_ex_2").getFirst().booleanValue()) {
                                if (isPackPanelVisible()) {
                                    animatePackPanel(false);
                                }
                            } else {

                                if (CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    packCheckerProvider.getValue().downLoadStickerPack("pack_ex_2");
                                } else {
                                    EventBus.getDefault().post(new AdShowEvent(-1, () -> {

                                    }));
                                }
                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }
        } else if (packName.endsWith("3")) {
            if (packIcon != null) {
                packIcon.setImageResource(R.drawable.ic_ex_music);
            }
            if (pack3Label != null) {
                if (pack3Label.getText().length() <= 0) {
                    String pack3Text = getActivity().getResources().getString(R.string.download_message);
                    pack3Text = pack3Text.replace("?", "3");
                    pack3Label.setText(pack3Text);
                }

                pack1Label.setVisibility(View.GONE);
                pack2Label.setVisibility(View.GONE);
                pack3Label.setVisibility(View.VISIBLE);

                // Same flow as pack 1, keyed by "pack_ex_3".
                pack3Label.setOnClickListener(v -> {
                    disposables.add(packCheckerProvider.getValue().checkStickerPack().subscribe(item -> {
                        if (item.containsKey("pack_ex_3")) {
                            if (item.get("pack_ex_3").getFirst().booleanValue()) {
                                if (isPackPanelVisible()) {
                                    animatePackPanel(false);
                                }
                            } else {

                                if (CameraConfig.defaultFlag || CameraConfig.premiumFlag) {
                                    packCheckerProvider.getValue().downLoadStickerPack("pack_ex_3");
                                } else {
                                    EventBus.getDefault().post(new AdShowEvent(-1, () -> {

                                    }));
                                }

                            }
                        }
                    }, Throwable::printStackTrace));
                });
            }
        }
    }

    /**
     * Label setters used by the download status listener; each does nothing if the view has not
     * been bound yet.
     */
    final void setPack1Text(String message) {
        if (pack1Label == null) {
            return;
        }
        pack1Label.setText(message);
    }

    final void setPack2Text(String message) {
        if (pack2Label == null) {
            return;
        }
        pack2Label.setText(message);
    }

    final void setPack3Text(String message) {
        if (pack3Label == null) {
            return;
        }
        pack3Label.setText(message);
    }

    /**
     * Expects alphaSeekBar to be bound; callers reach it only after checking it or its visibility.
     */
    private void setSeekBarVisible(boolean visible) {
        if (visible) {
            alphaSeekBar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * Both directions first make the panel VISIBLE and reset alpha, so the fade starts from a
     * known value. isPackPanelVisible therefore stays true during the whole fade-out and turns
     * false only in the end callback.
     */
    private void animatePackPanel(boolean show) {
        if (show) {
            if (packPanel != null) {
                isAnimatingPanel = true;
                packPanel.setVisibility(View.VISIBLE);
                packPanel.setAlpha(0);
                packPanel.clearAnimation();
                packPanel.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimatingPanel = false;
                    }
                }).start();
            }
        } else {
            if (packPanel != null) {
                isAnimatingPanel = true;
                packPanel.setVisibility(View.VISIBLE);
                packPanel.setAlpha(1);
                packPanel.clearAnimation();
                packPanel.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The panel may have been released by the time the 300 ms fade ends, so it
                        // is checked again here.
                        if (packPanel != null) {
                            packPanel.setVisibility(View.GONE);
                        }
                        isAnimatingPanel = false;
                    }
                }).start();
            }
            // Closing the pack panel also clears the tab highlight; -1 means no tab is selected.
            if (tabAdapter != null) {
                tabAdapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Fades the grid and its overlay together over 200 ms. Hiding sets GONE only when the fade
     * ends, so isStickerGridVisible is still true while the grid fades out.
     */
    private void animateStickerGrid(boolean show) {
        if (stickerGrid == null || gridOverlay == null) {
            return;
        }

        stickerGrid.clearAnimation();
        gridOverlay.clearAnimation();

        if (show) {
            gridOverlay.setVisibility(View.VISIBLE);
            // A ViewPropertyAnimator keeps its listener across animate() calls. Passing null
            // removes the hide listener, so it cannot set the view GONE when this fade-in ends.
            gridOverlay.animate().alpha(1).setDuration(200).setListener(null).start();

            stickerGrid.setVisibility(View.VISIBLE);
            stickerGrid.animate().alpha(1).setDuration(200).setListener(null).start();
        } else {
            gridOverlay.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    gridOverlay.setVisibility(View.GONE);
                }
            }).start();

            stickerGrid.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    stickerGrid.setVisibility(View.GONE);
                }
            }).start();

            if (tabAdapter != null) {
                tabAdapter.setSelectedPosition(-1);
            }
        }
    }

    private void dismissPhotoSort() {
        if (photoSortView != null) {
            photoSortView.showBorders();
        }
    }

    /**
     * When adding is requested, the grid and pack panel are closed and the alpha slider is shown.
     * This only happens once the views are bound, which the seek bar check stands in for.
     */
    @Override
    protected void onAddRequested() {
        super.onAddRequested();

        if (alphaSeekBar != null) {
            if (isStickerGridVisible()) {
                animateStickerGrid(false);
            }

            if (isPackPanelVisible()) {
                animatePackPanel(false);
            }

            setSeekBarVisible(true);
        }

    }

    /**
     * Adds a sticker whose drawable lives in another installed app. It loads that app's Resources
     * by package name, looks up the drawable id by stickerKey, decodes it, applies it and hides
     * the grid. It calls the parent's limit check directly, so the local-drawable override of
     * isStickerLimitReached below does not run. Returns false on every path; a package that is not
     * installed is only logged.
     */
    protected boolean addStickerFromPackage(String packName, String stickerKey) {
        if (!super.isStickerLimitReached(stickerKey)) {
            try {
                Resources otherPackResources = getActivity().getPackageManager().getResourcesForApplication(packName);
                int otherPackResourceId = otherPackResources.getIdentifier(stickerKey, "drawable", packName);
                Bitmap bitmap = BitmapFactory.decodeResource(otherPackResources, otherPackResourceId);
                applyPackBitmap(bitmap, packName, stickerKey);
                animateStickerGrid(false);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.Logger.logError("robin sticker click ex itme e : " + e);
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected boolean isPackLimitReached(String packId, String packName, String stickerId) {
        if (!super.isPackLimitReached(packId, packName, stickerId)) {

            disposables.add(packCheckerProvider.getValue().getStickerBitmap(packId, stickerId).subscribe(item -> {
                applyAssetPackBitmap(item, packName, stickerId);
                animateStickerGrid(false);
            }, throwable -> {
                AppLog.Logger.logError(throwable.toString());
            }));
        }
        return false;
    }

    @Override
    public boolean handleBackPress() {
        if (isPhotoSortActive()) {
            dismissPhotoSort();
            return true;
        }

        if (isSeekBarVisible()) {
            setSeekBarVisible(false);
            return true;
        }

        if (isPackPanelVisible()) {
            animatePackPanel(false);
            return true;
        }

        if (isStickerGridVisible()) {
            animateStickerGrid(false);
            return true;
        }

        removeSortView();
        return true;
    }

    @Override
    protected boolean isStickerLimitReached(String stickerKey) {
        if (!super.isStickerLimitReached(stickerKey)) {
            int stickerId = getDrawableId(getActivity(), stickerKey);
            applyStickerBitmap(BitmapFactory.decodeResource(getResources(), stickerId), stickerKey);
            animateStickerGrid(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onConfirmRequested() {
        // Sets the slider from the sort view's 0-255 alpha: 128 gives 128 / 255 × 100 = 50.2,
        // truncated to 50%. Moving the slider back to 50 gives 127, so a round trip can drift by
        // one step.
        super.onConfirmRequested();
        if (alphaSeekBar != null) {
            alphaSeekBar.setValue((int) (photoSortView.getCurAlpha() / 255f * 100));
        }
    }

    public boolean isSeekBarVisible() {
        return alphaSeekBar != null && alphaSeekBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Keeps the tab list scrolled to the position the parent reports after a removal.
     */
    @Override
    protected void onStickerRemoved(int position) {
        super.onStickerRemoved(position);
        if (packList != null) {
            packList.smoothScrollToPosition(position);
        }
    }

    public boolean isStickerGridVisible() {
        return stickerGrid != null && stickerGrid.getVisibility() == View.VISIBLE;
    }

    public boolean isPackPanelVisible() {
        return packPanel != null && packPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the panel down by the grid-aware offset over 300 ms. The sort view is locked and
     * onSortStart is sent when the slide starts, and onSortEnd when it ends or is cancelled.
     * super.removeSortView runs right away, not after the slide.
     */
    @Override
    public void removeSortView() {
        if (panelContainer != null) {
            panelContainer.animate().translationY(isStickerGridVisible() ? gridHideOffset : hideOffset).setDuration(300).setListener(new AnimatorListenerAdapter() {
                private void notifySortListener(Animator animation) {
                    if (sortListener != null) {
                        sortListener.onSortEnd();
                    }
                    // Animator.cancel also delivers an end callback. Clearing the listeners after
                    // the first call stops a cancel followed by an end from sending onSortEnd
                    // twice.
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    notifySortListener(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    notifySortListener(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (photoSortView != null) {
                        photoSortView.lock();
                    }
                    if (sortListener != null) {
                        sortListener.onSortStart();
                    }
                }
            }).start();
        }
        super.removeSortView();
    }

    @Override
    protected void initSortView() {
        super.initSortView();

        tabAdapter = new StickerListAdapter(stickerItems, recentStickers);
        tabAdapter.setShowRecent(true);
        tabAdapter.setListener(new StickerListAdapter.StickerListListener() {
            @Override
            public void onPackClick(StickerItem stickerItem, int position) {

                // A pack tab fills the grid with that pack's stickers; icon tabs open the download
                // panel and the recent tab shows recent stickers. In each case the tapped tab is
                // then highlighted.
                showPackStickers(stickerItem);

                if (tabAdapter != null) {
                    tabAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onIconClick(String packName, int position) {
                handleStickerPackClick(packName);

                if (tabAdapter != null) {
                    tabAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onRecentClick(int position) {
                showPacks();

                if (tabAdapter != null) {
                    tabAdapter.setSelectedPosition(position);
                }
            }
        });

        itemAdapter = new StickerGridAdapter();
        itemAdapter.setListener(new StickerGridAdapter.StickerGridListener() {
            // Grid clicks map to the three add paths: app drawables, another installed package, or
            // a downloaded pack.
            @Override
            public void onAssetStickerClick(String stickerName) {
                isStickerLimitReached(stickerName);
            }

            @Override
            public void onLocalStickerClick(String packName, String stickerName) {
                addStickerFromPackage(packName, stickerName);
            }

            @Override
            public void onRemoteStickerClick(String packId, String packName, String stickerName) {
                isPackLimitReached(packId, packName, stickerName);
            }
        });

        packAdapter = new StickerAdapter();
        packAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onAssetStickerClick(String packName, String stickerName, String packId) {
                // The arguments are passed in this adapter's order (packName, stickerName, packId)
                // to a method whose parameters are named (packId, packName, stickerId).
                isPackLimitReached(packName, stickerName, packId);
            }

            @Override
            public void onPackClick(String packName, String stickerName) {
                addStickerFromPackage(packName, stickerName);
            }

            @Override
            public void onStickerClick(String stickerName) {
                isStickerLimitReached(stickerName);
            }
        });

        // sizeHelper must exist before setRootView, which uses it to scale the slider font.
        sizeHelper = LayoutHelper.getInstance2(getActivity());
        gridHideOffset = (int) (HtmlHelper.cachedPoint.x * 0.6f + HtmlHelper.pixelHeight + HtmlHelper.pixelDepth);
        hideOffset = HtmlHelper.pixelHeight + HtmlHelper.pixelDepth;

        // Registers one listener on the shared checker. Each callback maps a pack id to its label;
        // ids other than the three known packs fall through every switch and change nothing.
        // Exceptions inside the callbacks are caught and dropped, so a detached fragment does not
        // crash the download flow.
        packCheckerProvider.getValue().setStatusListener(new StickerPackCheckerUtil.StatusListener() {
            @Override
            public void statusCompleted(String packId) {
                try {
                    boolean visibilityChanged = false;
                    switch (packId) {
                        case "pack_ex_1":
                            if (getActivity() != null) {
                                setPack1Text(getActivity().getResources().getString(R.string.sticker_pack1));
                            }
                            // After an install completes, the matching package entry is removed
                            // from the tab data. A true result means the tab list changed, so the
                            // highlight is cleared and the panel closed below.
                            visibilityChanged = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack1", true);
                            break;
                        case "pack_ex_2":
                            if (getActivity() != null) {
                                setPack2Text(getActivity().getResources().getString(R.string.sticker_pack2));
                            }
                            visibilityChanged = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack2", true);
                            break;
                        case "pack_ex_3":
                            if (getActivity() != null) {
                                setPack3Text(getActivity().getResources().getString(R.string.sticker_pack3));
                            }
                            visibilityChanged = removeStickerIgnoreCase(getActivity(), "com.zenvilin.android.sticker.pack3", true);
                            break;
                    }

                    if (visibilityChanged) {
                        if (tabAdapter != null) {
                            tabAdapter.setSelectedPosition(-1);
                        }

                        if (isPackPanelVisible()) {
                            animatePackPanel(false);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void statusDownloading(String packId, double progress) {
                try {
                    String downloadText = "";
                    if (getActivity() != null) {
                        downloadText = getActivity().getResources().getString(R.string.download_message);
                    }
                    switch (packId) {
                        case "pack_ex_1":
                            // The progress is truncated, not rounded: 37.9 becomes " 37%" after
                            // the pack number is put in the "?" slot.
                            downloadText = downloadText.replace("?", "1") + " " + (int) progress + "%";
                            setPack1Text(downloadText);
                            break;
                        case "pack_ex_2":
                            downloadText = downloadText.replace("?", "2") + " " + (int) progress + "%";
                            setPack2Text(downloadText);
                            break;
                        case "pack_ex_3":
                            downloadText = downloadText.replace("?", "3") + " " + (int) progress + "%";
                            setPack3Text(downloadText);
                            break;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void statusPending(String packId) {
                try {
                    if (getActivity() != null) {
                        switch (packId) {
                            case "pack_ex_1":
                                setPack1Text(getActivity().getResources().getString(R.string.pending_pack1));
                                break;
                            case "pack_ex_2":
                                setPack2Text(getActivity().getResources().getString(R.string.pending_pack2));
                                break;
                            case "pack_ex_3":
                                setPack3Text(getActivity().getResources().getString(R.string.pending_pack3));
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void statusFailed(String packId) {
                try {
                    if (getActivity() != null) {
                        switch (packId) {
                            case "pack_ex_1":
                                setPack1Text(getActivity().getResources().getString(R.string.download_failed_pack1));
                                break;
                            case "pack_ex_2":
                                setPack2Text(getActivity().getResources().getString(R.string.download_failed_pack2));
                                break;
                            case "pack_ex_3":
                                setPack3Text(getActivity().getResources().getString(R.string.download_failed_pack3));
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void statusTransferring(String packId) {

            }

            @Override
            public void statusWaitingForWifi(String packId) {

            }

            @Override
            public void statusNotInstall(String packId) {

            }
        });
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        headerSpacer = view.findViewById(R.id.spacer_top);
        messageView = (TextView) view.findViewById(R.id.text_header);
        // The header text height follows the camera preview offset from CameraConfig.
        messageView.getLayoutParams().height = (int) CameraConfig.previewOffsetX;
        panelContainer = (ConstraintLayout) view.findViewById(R.id.panel_bottom);
        gridOverlay = panelContainer.findViewById(R.id.grid_frame);
        packList = (RecyclerView) panelContainer.findViewById(R.id.list_stickers);
        packList.setLayoutManager(packLayoutManager);
        packList.setAdapter(tabAdapter);
        stickerGrid = (RecyclerView) panelContainer.findViewById(R.id.grid_stickers);
        stickerGrid.setLayoutManager(stickerLayoutManager);
        stickerGrid.setAdapter(itemAdapter);
        alphaSeekBar = (NumberSeekbar) panelContainer.findViewById(R.id.seek_alpha);
        // The slider starts at 100%, which the listener below maps to alpha 255, fully opaque.
        alphaSeekBar.setValue(100.0);
        alphaSeekBar.setTypeface(FontLoader.getRegular(getContext()));
        alphaSeekBar.setFontSize(40);
        alphaSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.selector_seekbar_thumb));
        // This later size call replaces the fixed 40 set a few lines above.
        alphaSeekBar.setFontSize(sizeHelper.scaleDp(11f));
        alphaSeekBar.setSuffix("%");
        alphaSeekBar.setMagnetic(false);
        alphaSeekBar.setRangeColor(Color.WHITE);

        alphaSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTracking(StartPointSeekBar startPointSeekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double progressValue) {
                if (photoSortView != null) {
                    // Progress is a percentage; the image alpha ranges over 0-255
                    photoSortView.setAlphaImage((int) ((progressValue * 255) * 0.01f));
                }
            }

            @Override
            public void onStartTracking(StartPointSeekBar startPointSeekBar) {

            }

        });

        // The pack panel and its labels are looked up inside the bottom panel, so they are only
        // bound if the layout nests them there.
        packPanel = (ConstraintLayout) panelContainer.findViewById(R.id.panel_decor_pack);
        titleLabel = (TextView) packPanel.findViewById(R.id.label_pack_title);
        pack1Label = (TextView) packPanel.findViewById(R.id.label_pack1);
        pack2Label = (TextView) packPanel.findViewById(R.id.label_pack2);
        pack3Label = (TextView) packPanel.findViewById(R.id.label_pack3);
        packIcon = (ImageView) packPanel.findViewById(R.id.image_pack);
    }

    @Override
    protected void onStickerMoved(int position) {
        super.onStickerMoved(position);
        if (tabAdapter != null) {
            tabAdapter.notifyItemChanged(position + tabAdapter.getHeaderCount());
        }
    }

    @Override
    protected void onSortReset() {
        super.onSortReset();
        if (isSeekBarVisible()) {
            setSeekBarVisible(false);
        }
        if (isStickerGridVisible()) {
            animateStickerGrid(false);
        }
        if (isSortViewActive()) {
            if (photoSortView != null) {
                photoSortView.clearStickers();
            }
        }
        if (isPackPanelVisible()) {
            animatePackPanel(false);
        }
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void refreshContent() {
        if (StickerManager.getStickers() != null) {
            StickerManager.getStickers().clear();
        }
        StickerManager.setSelectedIndex(-1);
        stickerItems = StickerManager.getStickers();

        disposables.add(packCheckerProvider.getValue().checkStickerPack().subscribe((item) -> {
            StickerManager.loadStickers(getContext(), item, new FragmentStickerEditPackCallback(this, item));

        }, throwable -> {
            AppLog.Logger.logError(throwable.toString());
        }));

    }

    @Override
    protected void closeSortViewIfOpen() {
        super.closeSortViewIfOpen();
        if (panelContainer != null) {
            panelContainer.setTranslationY(gridHideOffset);
            panelContainer.animate().translationY(0).setDuration(300).start();
        }
    }

    /**
     * Animates only when the requested state differs from the current one, so a repeat call does
     * not restart the fade.
     */
    public void setPackPanelShown(boolean visible) {
        if ((visible && packPanel.getVisibility() == View.GONE) || (!visible && packPanel.getVisibility() == View.VISIBLE)) {
            animatePackPanel(visible);
        }
    }

    @Override
    protected void onStickersChanged() {
        super.onStickersChanged();
        if (tabAdapter != null) {
            tabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When an install activity returns, the matching package is removed from the tab data; if
        // that changed the list, the highlight and pack panel are reset.
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 8773-8775 belong to sticker packs 1-3
        boolean visibilityChanged = false;
        if (requestCode == 8773) {
            visibilityChanged = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack1");
        } else if (requestCode == 8774) {
            visibilityChanged = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack2");
        } else if (requestCode == 8775) {
            visibilityChanged = removeSticker(getActivity(), "com.zenvilin.android.sticker.pack3");
        }

        if (visibilityChanged) {
            if (tabAdapter != null) {
                tabAdapter.setSelectedPosition(-1);
            }
            if (isPackPanelVisible()) {
                animatePackPanel(false);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isPackPanelVisible()) {
            animatePackPanel(false);
            return true;
        } else if (isStickerGridVisible()) {
            animateStickerGrid(false);
            return true;
        } else if (isSeekBarVisible()) {
            alphaSeekBar.setVisibility(View.GONE);
            return true;
        } else if (isVisible()) {
            removeSortView();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView so the adapters exist when setRootView binds them.
        initSortView();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_edit, container, false);
        setRootView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Disposes every subscription collected above, including pending label taps and bitmap
        // fetches. A disposed CompositeDisposable disposes anything added to it later straight
        // away.
        disposables.dispose();
        super.onDestroy();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyLayoutSizes();

        if (recentStickers != null && recentStickers.size() > 0) {
            if (packAdapter != null && stickerGrid != null) {
                if (!isStickerGridVisible()) {
                    animateStickerGrid(true);
                }

                if (stickerGrid.getAdapter() != packAdapter) {
                    stickerGrid.setAdapter(packAdapter);
                }

                packAdapter.setStickerKeys(recentStickers);
                packAdapter.notifyDataSetChanged();

                if (tabAdapter != null) {
                    // Position 0 is the recent-stickers tab.
                    tabAdapter.setSelectedPosition(0);
                    tabAdapter.notifyDataSetChanged();
                }
            }

        } else {
            if (itemAdapter != null && stickerGrid != null) {
                if (stickerItems == null || stickerItems.size() <= 0) {
                    // With no packs loaded this returns early, so the slide-in at the end of the
                    // method is also skipped.
                    return;
                }
                if (!isStickerGridVisible()) {
                    animateStickerGrid(true);
                }

                if (stickerGrid.getAdapter() != itemAdapter) {
                    stickerGrid.setAdapter(itemAdapter);
                }

                int index = StickerManager.getSelectedIndex();
                // A selection of -1 falls back to the first pack. Its tab is at 0 plus the header
                // count, because header tabs come before the pack tabs.
                int selectedIndex = StickerManager.getSelectedIndex() >= 0 ? index : 0;

                itemAdapter.setStickerData(stickerItems.get(selectedIndex));
                itemAdapter.notifyDataSetChanged();

                if (tabAdapter != null) {
                    tabAdapter.setSelectedPosition(selectedIndex + tabAdapter.getHeaderCount());
                    tabAdapter.notifyDataSetChanged();
                }
            }
        }

        if (rootView != null) {
            // Starts one screen height down and slides up to 0 over 200 ms.
            rootView.setTranslationY(HtmlHelper.cachedPoint.y);
            rootView.animate().translationY(0).setDuration(200).start();
        }
    }

    /**
     * Ignores empty names and taps during a panel fade. It closes the grid, then tries to remove
     * the package's entry from the tab data. Only when nothing was removed does it fill the pack
     * buttons and show the panel.
     */
    private void handleStickerPackClick(String packName) {
        if (packName == null || packName.isEmpty() || isAnimatingPanel) {
            return;
        }

        if (isStickerGridVisible()) {
            animateStickerGrid(false);
        }

        boolean visibilityChanged = removeSticker(getActivity(), packName);

        if (!visibilityChanged) {
            updatePackButtons(packName);
            if (!isPackPanelVisible()) {
                animatePackPanel(true);
            }
        }
    }

    /**
     * Closes the slider and pack panel, points the grid at the per-pack adapter, loads the chosen
     * pack and fades the grid in if it is hidden.
     */
    private void showPackStickers(StickerItem stickerItem) {
        if (itemAdapter == null) {
            return;
        }

        if (isSeekBarVisible()) {
            setSeekBarVisible(false);
        }

        if (isPackPanelVisible()) {
            animatePackPanel(false);
        }

        if (stickerGrid != null) {
            if (stickerGrid.getAdapter() != itemAdapter) {
                stickerGrid.setAdapter(itemAdapter);
            }
        }

        itemAdapter.setStickerData(stickerItem);
        itemAdapter.notifyDataSetChanged();

        if (!isStickerGridVisible()) {
            animateStickerGrid(true);
        }
    }

    /**
     * Points the grid at the recent-stickers adapter, reloads the recent list, shows the grid and
     * closes the pack panel.
     */
    private void showPacks() {
        if (packAdapter == null) {
            return;
        }

        if (stickerGrid != null) {
            if (stickerGrid.getAdapter() != packAdapter) {
                stickerGrid.setAdapter(packAdapter);
            }
        }

        packAdapter.setStickerKeys(recentStickers);
        packAdapter.notifyDataSetChanged();

        if (!isStickerGridVisible()) {
            animateStickerGrid(true);
        }

        if (isPackPanelVisible()) {
            animatePackPanel(false);
        }

    }
}
